/*
 * Parses HTML into a Spanned in legacy mode, in which block elements are separated by blank lines;
 * a null input gives an empty Spanned.
 */
package cz.jalmevel.et_kutils.html

import android.text.Html
import android.text.Spanned

object HtmlExtended {
    fun fromHtml(html: String?): Spanned = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY)
}
