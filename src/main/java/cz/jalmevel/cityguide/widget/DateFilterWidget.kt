/*
 * Binds one date bound of a filter: a label, the chosen date and a clear mark. Both click handlers
 * come from the caller, who must set every field before the row is bound.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** A date bound of the filter dialog: the [label] ("od:", "do:"), the chosen date [value] and a × to clear it. */
class DateFilterWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_date_filter

    var label: String = ""
    /**
     * A blank value means no date is chosen, which hides the clear mark.
     */
    var value: String = ""
    var onClick: View.OnClickListener? = null
    var onCancelClick: View.OnClickListener? = null

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.dateFilterLabel).text = label
        holder.itemView.findViewById<TextView>(R.id.dateFilterValue).apply {
            text = value
            // Assigning even a null listener replaces whatever listener the view had before.
            setOnClickListener(onClick)
        }
        holder.itemView.findViewById<TextView>(R.id.dateFilterCancel).apply {
            // For example, "" or " " hides the ×, and any non-blank date shows it.
            visible(value.isNotBlank())
            setOnClickListener(onCancelClick)
        }
    }
}
