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

/** Shows widgets in a list of an activity, as the app's screens do. */
class WidgetHost {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val recycler = RecyclerView(activity)
    val adapter = MyDynamicWidgetRecyclerAdapter(activity, MyMapperContext())

    fun show(vararg widgets: MyDynamicWidget<*>): WidgetHost {
        recycler.layoutManager = EtAccessibilityLinearLayoutManager(activity, recycler)
        adapter.updateData(MyDynamicWidgetListModel().apply { addAll(widgets) })
        recycler.adapter = adapter
        activity.setContentView(recycler)
        layout()
        return this
    }

    fun layout() {
        shadowOf(Looper.getMainLooper()).idle()
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun row(position: Int): View = recycler.findViewHolderForAdapterPosition(position)!!.itemView
}
