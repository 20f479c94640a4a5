/*
 * Binds a tile whose background is a bitmap: the inherited backgroundBitmap, or else one drawn
 * from an Icon built from c's tile background URL, optionally shadowed. The title font scales with
 * the tile width minus the container margins. A black oval bubble shows non-zero counts, and a
 * click listener wraps the bitmap in a ripple.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.core.graphics.drawable.toBitmap

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.BitmapUtils
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.color
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.android.synthetic.main.widget_dashboard6.view.*

class DashboardWidgetV5 : BasicDashboardWidget() {

    @LayoutRes
    override val viewLayoutId = R.layout.widget_dashboard6

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.run {
            iconAppCompactImageView.setImageDrawable(icon.drawable)
            // Adds the container's left and right margins, each 0 when the params hold no margins.
            // For example, margins of 12 and 12 give 24, so a 360 px tile feeds 336 px to pxToDp.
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
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)

            textView.run {
                text = section.title
                color(R.color.tileTextColor)
            }

            // The inherited bitmap wins when it is non-null; otherwise the Icon's drawable is
            // rasterised with toBitmap at its intrinsic size.
            var bg = backgroundBitmap ?: Icon(c.tileBackgroundIconUrl).drawable.toBitmap()
            // A shadow is added only for a positive size; 0 or less keeps the bitmap unchanged.
            if (c.tileBackgroundShadowSize > 0) {
                bg = BitmapUtils.doShadow(bg, c.tileBackgroundShadowSize)
            }

            imageTileBg.setBackgroundColor(Color.TRANSPARENT)

            xGuideline.setGuidelinePercent(c.bubbleXPercent)
            yGuideline.setGuidelinePercent(c.bubbleYPercent)

            // takeIf maps 0 to null, so zero and null both hide the bubble; a new black oval
            // drawable is built on every bind.
            bubbleCount?.takeIf { it != 0 }?.let {
                textBubble.run {
                    visibility = View.VISIBLE
                    text = it.toString()
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.BLACK)
                    }
                }
            } ?: run {
                textBubble.visibility = View.GONE
            }

            // With a listener, the bitmap becomes the ripple's content so the ripple plays over
            // the tile image; without one, the plain bitmap is used.
            if (onClickListener != null) {
                imageTileBg.background =
                        DrawableUtils.getRippleDrawable(
                                appContext.getETColor(cz.jalmevel.et_kutils.R.color.ripple),
                                BitmapDrawable(appContext.resources, bg)
                        )
                // View.setForeground is available from API 23, so the item's foreground is cleared
                // only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.itemView.foreground = null
                }
            } else {
                imageTileBg.background =
                        BitmapDrawable(appContext.resources, bg)
            }
        }
    }
}
