package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** A date bound of the filter dialog: the label [from] ("od:", "do:"), the chosen date [to] and a × to clear it. */
class DateFilterWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_date_filter

    var from: String = ""
    var to: String = ""
    var onClick: View.OnClickListener? = null
    var onCancelClick: View.OnClickListener? = null

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.dateFilterLabel).text = from
        holder.itemView.findViewById<TextView>(R.id.dateFilterValue).apply {
            text = to
            setOnClickListener(onClick)
        }
        holder.itemView.findViewById<TextView>(R.id.dateFilterCancel).apply {
            visible(to.isNotBlank())
            setOnClickListener(onCancelClick)
        }
    }
}
