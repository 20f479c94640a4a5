/*
 * Binds the add-filter row. Its stable id comes from the hash of the id string.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** The "+ add filter" row of the new-events overview. */
class NewFilterEventWidget(idStr: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idStr.hashCode().toLong(), idStr) {
    override val viewLayoutId = R.layout.widget_new_filter_event

    var title: String = ""

    override fun bind(holder: DynamicViewHolder) {
        // The title is shown exactly as set; no prefix is added here.
        holder.itemView.findViewById<TextView>(R.id.newFilterTitle).text = title
    }
}
