/*
 * Scans HTML with regular expressions instead of a DOM, walking the top-level block matches in
 * order. Text between two matches, or before the first and after the last, becomes a paragraph
 * when it has visible content. A <p> becomes a paragraph, <ul>/<ol> a list of its <li> contents,
 * <h1>–<h6> a header with its level, and <img> an image with src and alt. For example,
 * "<h2>Hi</h2>text" gives a header of level 2, "Hi", then the paragraph "text".
 */
package cz.jalmevel.et_kutils.html.parser

import org.json.JSONArray
import org.json.JSONObject

/**
 * Splits HTML into text blocks, the JSON that BlockRenderer shows:
 * `{"blocks":[{"type":"header","data":{"text","level"}}, {"type":"paragraph","data":{"text"}},
 * {"type":"list","data":{"style":"ordered"|"unordered","items":[…]}}, {"type":"image","data":{"url","caption"}}]}`.
 * Headings, paragraphs, lists and images become blocks; inline markup stays in the texts as HTML.
 */
class HTMLParser {
    /**
     * The backreference \1 pairs each block with its own closing tag; .*? stops at the first such
     * closing tag. An img matches with group 1 empty.
     */
    private val block = Regex("<(h[1-6]|p|ul|ol)\\b[^>]*>(.*?)</\\1\\s*>|<img\\b[^>]*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val item = Regex("<li\\b[^>]*>(.*?)</li\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Only quoted attribute values are found; a missing attribute gives null.
     */
    private fun attr(tag: String, name: String) = Regex("\\b$name\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(1)

    fun parseToString(html: String): String {
        val blocks = JSONArray()
        fun add(type: String, data: JSONObject) = blocks.put(JSONObject().put("type", type).put("data", data))
        fun paragraph(text: String) {
            // Parts that are only tags, &nbsp; or whitespace are skipped, so the gaps between
            // blocks add no empty paragraphs.
            if (text.replace(Regex("<[^>]*>|&nbsp;"), "").isNotBlank()) add("paragraph", JSONObject().put("text", text.trim()))
        }
        var last = 0
        block.findAll(html).forEach { m ->
            paragraph(html.substring(last, m.range.first))
            // last moves past the match, so the next gap starts right after it.
            last = m.range.last + 1
            // Group 1 is empty for an img, which selects the image branch below.
            val tag = m.groupValues[1].lowercase()
            when {
                tag.isEmpty() -> add("image", JSONObject().put("url", attr(m.value, "src") ?: "").put("caption", attr(m.value, "alt") ?: ""))
                tag == "p" -> paragraph(m.groupValues[2])
                tag == "ul" || tag == "ol" -> add("list", JSONObject().put("style", if (tag == "ol") "ordered" else "unordered")
                    .put("items", JSONArray(item.findAll(m.groupValues[2]).map { it.groupValues[1].trim() }.toList())))
                else -> add("header", JSONObject().put("text", m.groupValues[2].trim()).put("level", tag.substring(1).toInt()))
            }
        }
        paragraph(html.substring(last))
        return JSONObject().put("blocks", blocks).toString()
    }
}
