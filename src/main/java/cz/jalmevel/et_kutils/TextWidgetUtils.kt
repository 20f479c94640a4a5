/*
 * Renders HTML into a TextView with clickable links. It keeps the HTML anchors, adds e-mails and
 * web addresses found by Linkify, and then swaps every URLSpan for a SafeURLSpan that gets the
 * toolbar colour and the click callback.
 */
package cz.jalmevel.et_kutils

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.TextView
import cz.jalmevel.et_kutils.html.HtmlExtended

object TextWidgetUtils {
    /**
     * Shows [html] in [textView] with its links, plus linkified e-mails and web addresses; each link opens through
     * [SafeURLSpan] (a Custom Tab in [toolbarColor] unless [onLinkClick] takes it).
     */
    fun linkifyTextViewEmails(textView: TextView, html: String, toolbarColor: Int, onLinkClick: ((String, Int) -> Boolean)?) {
        val parsed = HtmlExtended.fromHtml(html)
        // The HTML anchors are collected first, because Linkify.addLinks removes existing URLSpans
        // from the text it works on.
        val htmlLinks = parsed.getSpans(0, parsed.length, URLSpan::class.java)
        val text = SpannableString(parsed)
        Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES or Linkify.WEB_URLS)
        // The anchors go back at their positions in parsed; the copy keeps the same offsets.
        htmlLinks.forEach { text.setSpan(URLSpan(it.url), parsed.getSpanStart(it), parsed.getSpanEnd(it), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        text.getSpans(0, text.length, URLSpan::class.java).forEach {
            // Start and end are read before removeSpan, because afterwards they would return -1.
            val start = text.getSpanStart(it)
            val end = text.getSpanEnd(it)
            text.removeSpan(it)
            text.setSpan(SafeURLSpan(it.url, toolbarColor, onLinkClick), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = text
        // Without LinkMovementMethod the spans are drawn but do not react to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
