/*
 * Binds an occupancy bar and its "value/max" text from two integers.
 */
package cz.jalmevel.cityguide.widget

import android.widget.ProgressBar
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** Free parking spots: a bar of value out of max and the text "value/max". */
class ParkingProgressBarWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    /**
     * The bar and the text show the same two numbers.
     */
    override val viewLayoutId: Int = R.layout.widget_parking_progress
    var max: Int = 0
    var value: Int = 0

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<ProgressBar>(R.id.parkingProgressBar).apply {
            // max is set before progress because ProgressBar clamps progress to the current max.
            // For example, value 30 with max 50 would be cut down if an older, smaller max were
            // still in place.
            max = this@ParkingProgressBarWidget.max
            progress = value
        }
        // For example, value 30 and max 50 show "30/50".
        holder.itemView.findViewById<TextView>(R.id.parkingTextView).text = "$value/$max"
    }
}
