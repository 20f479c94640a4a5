/*
 * Gives library tests one real activity whose content is a RecyclerView fed by the library's
 * widget adapter, so a test can show widgets and read their bound row views. show() wires the
 * layout manager, data and adapter, sets the list as content and idles the looper; row() then
 * reads a laid-out item view by position.
 */
package cz.jalmevel.et_kutils

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityLinearLayoutManager
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shows widgets in a list of an activity, as the app's screens do; use with @Config(qualifiers = "h2000dp"). */
class WidgetHost {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val recycler = RecyclerView(activity)
    /**
     * One adapter per host; show() replaces its data, so a second call shows only the new widgets.
     */
    val adapter = MyDynamicWidgetRecyclerAdapter(activity, MyMapperContext())

    fun show(vararg widgets: MyDynamicWidget<*>): WidgetHost {
        recycler.layoutManager = EtAccessibilityLinearLayoutManager(activity, recycler)
        adapter.updateData(MyDynamicWidgetListModel().apply { addAll(widgets) })
        recycler.adapter = adapter
        activity.setContentView(recycler)
        layout()
        return this
    }

    /** Lets the window lay the list out (the tests' screen is tall enough for all their rows). */
    fun layout() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fails on the null assertion when the row at that position has not been laid out, which is
     * why the tests ask for a tall screen.
     */
    fun row(position: Int): View = recycler.findViewHolderForAdapterPosition(position)!!.itemView
}
