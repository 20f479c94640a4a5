/*
 * Tests the library's accessibility layer and section headers on rows shown through WidgetHost:
 * the delegate that describes a widget's row, the list's collection info counting only countable
 * widgets, the scroll action of a long list, and an item decoration that leaves room above section
 * starts and binds a header view for each.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.WidgetHost
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate
import cz.jalmevel.et_kutils.widgetBase.decorators.RecyclerSectionItemDecoration
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AccessibilityAndSectionsTest {
    private val host = WidgetHost()

    /**
     * Fills a new node through ViewCompat, so whatever delegate is set on the view shapes the
     * result.
     */
    private fun info(view: View) = AccessibilityNodeInfoCompat.obtain().also { ViewCompat.onInitializeAccessibilityNodeInfo(view, it) }

    @Test
    fun delegateLabelsTheClickOnlyOfClickableWidgets() {
        val clickable = TextWidget().apply { accessibilityClickText = "open detail"; onClickListener = View.OnClickListener { } }
        // The view itself takes long clicks, yet the node must not report them: the delegate
        // leaves long-clickable off.
        val view = View(host.activity).apply { setOnLongClickListener { true } }
        ViewCompat.setAccessibilityDelegate(view, EtAccessibilityDelegate(clickable))
        val node = info(view)
        assertTrue(node.isClickable)
        assertFalse(node.isLongClickable)
        // The click action is labelled with the widget's accessibilityClickText.
        assertEquals("open detail", node.actionList.single { it.id == AccessibilityNodeInfoCompat.ACTION_CLICK }.label)
        ViewCompat.setAccessibilityDelegate(view, EtAccessibilityDelegate(TextWidget().apply { accessibilityClickText = "x" }))
        // A widget with no click listener leaves the node not clickable even though its click text
        // is set.
        assertFalse(info(view).isClickable)
    }

    @Test
    fun listCountsOnlyCountableWidgets() {
        // Accessibility is switched on in the shadowed manager before the list is shown, and the
        // counts below are read in that state.
        shadowOf(host.activity.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val header = TextWidget().apply { text = "Header"; accessibilityListCountable = false }
        host.show(header, TextWidget().apply { text = "a" }, TextWidget().apply { text = "b"; accessibilityIsHeader = true })
        // Three rows are shown, but the header is not countable, so the list reports 2.
        assertEquals(2, info(host.recycler).collectionInfo.rowCount)
        val item = info(host.row(2)).collectionItemInfo
        // Rows are indexed among countable rows only: row 2 is the second countable row, so its
        // index is 1.
        assertEquals(1, item.rowIndex)
        assertTrue(item.isHeading)
        // A row that is not countable gets no collection item info at all.
        assertNull(info(host.row(0)).collectionItemInfo)
    }

    @Test
    fun aLongListKeepsItsScrollAction() {
        // 100 rows overflow even the 2000dp screen, so the list offers a forward scroll.
        host.show(*Array(100) { TextWidget().apply { text = "row $it" } })
        assertTrue(info(host.recycler).actionList.any { it.id == AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD })
    }

    @Test
    fun sectionDecorationMakesRoomAndBindsHeadersAtSectionStarts() {
        host.show(*Array(4) { TextWidget().apply { text = "row $it" } })
        val bound = mutableListOf<Int>()
        val callback = object : RecyclerSectionItemDecoration.SectionCallback {
            override fun isSection(position: Int) = position == 0 || position == 2
            override fun getSectionHeader(position: Int) = if (position < 2) "A" else "B"
            override fun setHeaderView(headerView: View, position: Int) { bound += position }
        }
        // The first argument, 40, is the room left above each section start, as the offsets below
        // show.
        val custom = RecyclerSectionItemDecoration(40, true, callback, R.layout.recycler_section_header)
        val rect = Rect()
        // Row 2 starts section "B", so its top offset is 40.
        custom.getItemOffsets(rect, host.row(2), host.recycler, RecyclerView.State())
        assertEquals(40, rect.top)
        // The rect is emptied first, so a zero top comes from this call and not from the 40 left
        // by the previous one.
        custom.getItemOffsets(rect.apply { setEmpty() }, host.row(1), host.recycler, RecyclerView.State())
        assertEquals(0, rect.top)
        custom.onDrawOver(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), host.recycler, RecyclerView.State())
        // onDrawOver binds a header for each laid-out section start, in list order.
        assertEquals(listOf(0, 2), bound)
    }
}
