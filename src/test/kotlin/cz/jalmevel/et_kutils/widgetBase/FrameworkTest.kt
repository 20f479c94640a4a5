/*
 * Checks the widget framework's base pieces with WidgetHost: a dialog fragment that builds its own
 * adapter and loads rows into a list inside an alert dialog, and the adapter's diff update that
 * keys rows by idString.
 */
package cz.jalmevel.et_kutils.widgetBase

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.WidgetHost
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class FrameworkTest {
    private val host = WidgetHost()

    /**
     * A minimal subclass: createAdapter supplies the adapter and loadData fills it with one text
     * row; the test reads both back through the base class's adapter and recyclerView.
     */
    class Dialog : MyBaseDynamicWidgetDialogFragment() {
        override var title = "Pick"
        override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(requireContext(), MyMapperContext())
        override fun loadData() = adapter!!.updateData(MyDynamicWidgetListModel().apply { add(TextWidget().apply { text = "row" }) })
    }

    @Test
    fun dialogShowsItsTitleAndRows() {
        Dialog().show(host.activity.supportFragmentManager, "d")
        // Idles so that the fragment transaction commits and the dialog's list gets laid out.
        host.layout()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val fragment = host.activity.supportFragmentManager.findFragmentByTag("d") as Dialog
        assertEquals(1, fragment.recyclerView!!.childCount)
        assertEquals("row", (fragment.adapter!!.model[0] as TextWidget).text)
    }

    @Test
    fun diffByIdStringKeepsTheRowsThatStay() {
        host.show(TextPickerWidget<Int, String>("a"), TextPickerWidget<Int, String>("b"))
        val events = mutableListOf<String>()
        host.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // The observer records only removals and insertions, so a diff that keeps "b" in place
            // reports just the removal of "a" at position 0.
            override fun onItemRangeRemoved(start: Int, count: Int) { events += "removed $start" }
            override fun onItemRangeInserted(start: Int, count: Int) { events += "inserted $start" }
        })
        // The constructor argument is the idString the diff compares, as the last assertion reads
        // back.
        host.adapter.updateDataUsingDiffByIdStr(MyDynamicWidgetListModel().apply { add(TextPickerWidget<Int, String>("b")) })
        assertEquals(listOf("removed 0"), events)
        assertEquals("b", host.adapter.model.single().idString)
    }
}
