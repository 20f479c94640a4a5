/*
 * Reads the block JSON and maps each block to a widget. Headers, paragraphs and lists become HTML
 * text widgets whose links are handled by onLinkClick or a Custom Tab; images become image widgets
 * with their captions. Unknown types, and lists without items, are dropped.
 */
package cz.jalmevel.et_kutils.html.utils

import android.graphics.Typeface
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Turns text blocks (the JSON of HTMLParser) into widgets; links go to [onLinkClick] first, else to a Custom Tab. */
object BlockRenderer {
    fun getWidgetsFromJson(json: String, onLinkClick: ((String, Int) -> Boolean)? = null): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        // Malformed JSON gives an empty list; a missing "blocks" array is read as an empty one.
        val blocks = try {
            JSONObject(json).optJSONArray("blocks") ?: JSONArray()
        } catch (e: JSONException) {
            return emptyList()
        }
        fun text(html: String, sizeSp: Float = 14f, bold: Boolean = false) = TextWidgetWithChromeTab().apply {
            text = html
            forceHtml = true
            // The size is given in sp and turned into px for the widget.
            textSizePx = DisplayUtils.spToPx(sizeSp)
            if (bold) typeface = Typeface.BOLD
            this.onLinkClick = onLinkClick
        }
        return (0 until blocks.length()).mapNotNull { i ->
            val block = blocks.getJSONObject(i)
            val data = block.optJSONObject("data") ?: JSONObject()
            when (block.optString("type")) {
                "header" -> text(data.optString("text"), 24f - 2 * data.optInt("level", 2), true)
                "paragraph" -> text(data.optString("text"))
                "list" -> data.optJSONArray("items")?.let { items ->
                    val ordered = data.optString("style") == "ordered"
                    // Items are joined with <br> into one text; ordered items are numbered from 1,
                    // for example "1. a<br>2. b", and the others get "• ".
                    text((0 until items.length()).joinToString("<br>") { n -> (if (ordered) "${n + 1}. " else "• ") + items.getString(n) })
                }
                "image" -> ImageWidget().apply {
                    url = data.optString("url")
                    text = data.optString("caption")
                }
                else -> null
            }
        }
    }
}
