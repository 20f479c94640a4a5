// Stand-in for org.sufficientlysecure:html-textview (not served by the registries): a TextView showing HTML through
// Android's own Html parser, with only the members the app calls.
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

class HtmlTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    var isLinksClickable: Boolean
        @JvmName("getIsLinksClickable") get() = linksClickable
        @JvmName("setIsLinksClickable") set(value) {
            linksClickable = value
        }

    /** Shows [html]; `<img>` sources come from [imageGetter]. */
    fun setHtml(html: String, imageGetter: Html.ImageGetter? = null) {
        // Only Android's Html parser runs here and no link movement method is set, so links are
        // not tappable. The library sets one and adds its own tag handling.
        text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null)
    }
}

/** Loads `<img src="name">` from the app's assets, sized to its bounds; a missing file shows nothing. */
class HtmlAssetsImageGetter(private val textView: TextView) : Html.ImageGetter {
    override fun getDrawable(source: String?): Drawable? = try {
        textView.context.assets.open(source ?: "").use { Drawable.createFromStream(it, source) }
            ?.also { it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight) }
    } catch (e: java.io.IOException) {
        null
    }
}
