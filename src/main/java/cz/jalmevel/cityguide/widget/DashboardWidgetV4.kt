/*
 * Binds a rounded text tile with its icon, an optional hex background, a count bubble and the
 * section title. The title font is sized to the tile's usable width, which is computedWidth minus
 * the container's side margins, so the font grows with the tile. The background gains a ripple
 * when a click listener is set. Bubble placement uses the same guideline fractions from c as the
 * other tiles.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_dashboard4.view.*

class DashboardWidgetV4 : BasicDashboardWidget() {

    @LayoutRes
    override val viewLayoutId = R.layout.widget_dashboard4

    var backgroundColorHex: String? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.run {
            iconAppCompactImageView.setImageDrawable(icon.drawable)
            backgroundColorHex?.let {
                setBackgroundColor(Color.parseColor(it))
            }

            // takeIf turns 0 into null, so zero and null both hide the bubble; a count of 5 shows
            // "5".
            bubbleCount?.takeIf { it != 0 }?.let {
                bubbleCardView.visibility = View.VISIBLE
                bubbleTextView.text = it.toString()
            } ?: run {
                bubbleCardView.visibility = View.GONE
            }


            // Sums the container's left and right margins, counting each as 0 when the params
            // carry no margins; margins of 16 and 16 give 32.
            val sidePadding = if (containerCoordinatorLayout.layoutParams is ViewGroup.MarginLayoutParams) {
                (containerCoordinatorLayout.layoutParams as ViewGroup.MarginLayoutParams).leftMargin
            } else {
                0
            } + if (containerCoordinatorLayout.layoutParams is ViewGroup.MarginLayoutParams) {
                (containerCoordinatorLayout.layoutParams as ViewGroup.MarginLayoutParams).rightMargin
            } else {
                0
            }

            // Text size scales with the tile width without its side margins
            val fontSize = Floats.get(R.dimen.text_tile_constant) * DisplayUtils.pxToDp(computedWidth - sidePadding)

            textView.run {
                text = section.title
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // COMPLEX_UNIT_DIP makes fontSize a dp value. For example, a 400 px tile with 32
                // px of margins feeds 368 px into pxToDp, and the result is scaled by the dimen
                // constant.
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                // Adds no extra spacing, so each line is 1.16 times the font's normal height.
                setLineSpacing(0f, 1.16f)
                setTextColor(appContext.getETColor(R.color.tileTextColor))
            }

            val tileBackground = GradientDrawable().apply {
                cornerRadius = getDp(16f)
                setColor(appContext.getETColor(R.color.tileBackgroundColor))
            }

            // With a listener on API 21 or higher, the rounded background is wrapped in a ripple.
            // View.setForeground exists only from API 23, hence the inner check before clearing
            // the item's foreground.
            if (onClickListener != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backgroundView.background = DrawableUtils.getRippleDrawable(appContext.getETColor(cz.jalmevel.et_kutils.R.color.ripple), tileBackground)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.itemView.foreground = null
                    }
                }
            } else {
                backgroundView.background = tileBackground
            }

            xGuideline.setGuidelinePercent(c.bubbleXPercent)
            yGuideline.setGuidelinePercent(c.bubbleYPercent)
        }
    }
}
