/*
 * Binds a removable filter row showing a title and a count. Its id is derived from the id string's
 * hash, so the same string always yields the same id.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** A row of the new-events overview: "title (count)", and a × that removes it when a cancel action is set. */
class EventsFilterWidget(idStr: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idStr.hashCode().toLong(), idStr) {
    override val viewLayoutId = R.layout.widget_events_filter

    var title: String = ""
    var count: Int = 0
    /**
     * Once set, this cannot be set back to null, so the × stays visible for the widget's lifetime.
     */
    private var cancelOnClick: View.OnClickListener? = null

    fun setCancelOnClick(listener: View.OnClickListener) {
        cancelOnClick = listener
    }

    override fun bind(holder: DynamicViewHolder) {
        // For example, title "Concerts" and count 3 show "Concerts (3)".
        holder.itemView.findViewById<TextView>(R.id.eventsFilterTitle).text = "$title ($count)"
        holder.itemView.findViewById<TextView>(R.id.eventsFilterCancel).apply {
            // The × appears only after setCancelOnClick has been called.
            visible(cancelOnClick != null)
            setOnClickListener(cancelOnClick)
        }
    }
}
