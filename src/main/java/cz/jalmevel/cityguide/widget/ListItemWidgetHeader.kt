/*
 * Binds a section title row and marks it as a heading for accessibility.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** Header row of a list group: the title of the section whose items follow. */
class ListItemWidgetHeader : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_listitem_header
    var title: String = ""

    init {
        // Set at construction, so the flag is in place before the first bind.
        accessibilityIsHeader = true
    }

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.headerTextView).text = title
    }
}
