/*
 * Binds a single message line that is shown in place of missing content.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** A message in place of data that isn't there (nothing to show, no connection). */
class NoDataWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_no_data

    /**
     * An empty string shows an empty line, not a default message.
     */
    var text: String = ""

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.noDataTextView).text = text
    }
}
