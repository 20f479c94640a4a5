/*
 * Runs HTML through the parser to a JSON string and then through the block renderer to widgets: a
 * heading, a paragraph that keeps its link markup, an ordered list as numbered lines, and an image
 * row last.
 */
package cz.jalmevel.et_kutils.html

import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HtmlBlocksTest {
    @Test
    fun htmlBecomesHeaderParagraphListAndImageRows() {
        val json = HTMLParser().parseToString("<h2>Opening</h2>Call <a href=\"tel:123\">us</a><ol><li>Mon</li><li>Tue</li></ol><img src=\"https://x/a.png\" alt=\"Hall\">")
        val widgets = BlockRenderer.getWidgetsFromJson(json) { _, _ -> true }
        val texts = widgets.filterIsInstance<TextWidgetWithChromeTab>().map { it.text }
        // List items are numbered from 1 and joined with <br> into one text row, while the link
        // stays as HTML inside the paragraph's text.
        assertEquals(listOf("Opening", "Call <a href=\"tel:123\">us</a>", "1. Mon<br>2. Tue"), texts)
        val image = widgets.last() as ImageWidget
        assertEquals("https://x/a.png" to "Hall", image.url to image.text)
        // Input that is not JSON gives an empty list rather than an exception.
        assertEquals(emptyList<Any>(), BlockRenderer.getWidgetsFromJson("not json"))
    }
}
