/*
 * Binds an item's average rating as stars and text, loading it the first time the row is bound.
 * Each result is kept in summary and shown by rebinding, and the requested flag stops that rebind
 * from loading again.
 */
package cz.jalmevel.cityguide.widget

import android.widget.RatingBar
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.RatingClient
import cz.jalmevel.cityguide.utils.RatingSummary
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** The average rating of an item (stars and "4.5 (2)"), loaded from the rating service. */
class RatingWidget(val guid: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(guid.hashCode().toLong(), "rating_$guid") {
    /**
     * The id comes from the guid's hash, and the key from "rating_" plus the guid.
     */
    override val viewLayoutId: Int = R.layout.widget_rating

    var summary: RatingSummary? = null
    private var requested = false

    override fun bind(holder: DynamicViewHolder) {
        if (!requested) reload()
        // Without a summary, the bar shows 0 stars and the text shows no_rating.
        val average = summary?.average ?: 0.0
        holder.itemView.findViewById<RatingBar>(R.id.ratingBar).rating = average.toFloat()
        holder.itemView.findViewById<TextView>(R.id.ratingTextView).text =
            summary?.let { String.format("%.1f (%d)", average, it.count) } ?: holder.itemView.context.getString(R.string.no_rating)
    }

    /** Loads the rating again and shows it. */
    fun reload() {
        requested = true
        RatingClient.load(guid) {
            // A failed load that returns null keeps the last summary.
            summary = it ?: summary
            updateAdapter()
        }
    }
}
