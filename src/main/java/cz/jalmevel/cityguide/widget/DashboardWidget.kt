/*
 * Binds a dashboard tile from three optional fields: an icon, a hex background colour and a bubble
 * count. A null icon or colour leaves that part of the view as it was, while a null count hides
 * the bubble.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.View

import androidx.annotation.LayoutRes

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_dashboard.view.*

class DashboardWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    @LayoutRes
    override val viewLayoutId = R.layout.widget_dashboard

    var icon: Icon? = null
    var backgroundColorHex: String? = null
    var bubbleCount: Int? = null

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.run {
            icon?.let {
                iconAppCompactImageView.setImageDrawable(it.drawable)
            }
            backgroundColorHex?.let {
                // Color.parseColor throws IllegalArgumentException on text it cannot parse, such
                // as a value missing its '#'; a value like "#3366CC" works.
                setBackgroundColor(Color.parseColor(it))
            }
            bubbleCount?.let {
                bubbleCardView.visibility = View.VISIBLE
                bubbleTextView.text = it.toString()
            } ?: run {
                bubbleCardView.visibility = View.GONE
            }
        }
    }

}
