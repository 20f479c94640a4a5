/*
 * Binds a tile built on BasicDashboardWidget. It sets the icon, an optional hex background and a
 * count bubble, then places the bubble through two guidelines whose fractions come from c.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.View

import androidx.annotation.LayoutRes

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import kotlinx.android.synthetic.main.widget_dashboard3.view.*

class DashboardWidgetV3 : BasicDashboardWidget() {

    @LayoutRes
    override val viewLayoutId = R.layout.widget_dashboard3

    var backgroundColorHex: String? = null

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.run {
            // icon is used without a null check, unlike the nullable icon in DashboardWidget.
            iconAppCompactImageView.setImageDrawable(icon.drawable)
            backgroundColorHex?.let {
                setBackgroundColor(Color.parseColor(it))
            }

            // Any non-null count shows the bubble, including 0, which displays "0"; only null
            // hides it.
            bubbleCount?.let {
                bubbleCardView.visibility = View.VISIBLE
                bubbleTextView.text = it.toString()
            } ?: run {
                bubbleCardView.visibility = View.GONE
            }

            xGuideline.setGuidelinePercent(c.bubbleXPercent)
            yGuideline.setGuidelinePercent(c.bubbleYPercent)
        }
    }
}
