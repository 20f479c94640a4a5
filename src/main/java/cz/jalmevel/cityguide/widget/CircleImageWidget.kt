/*
 * Shows one image with an optional caption in a list row, using the settings stored in this
 * object's properties. The image comes from `drawableRes` when it is set and otherwise from `url`.
 * The caption is hidden when `text` is empty and styled from the text properties when it is not.
 * The inherited `onClickListener` decides whether the content layout can be clicked.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class CircleImageWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int
        get() = R.layout.widget_circle_image

    var url: String = ""
    /**
     * When this is non-null, it takes precedence over `url`.
     */
    var drawableRes: Int? = null

    /**
     * Applied directly as the image view's layout height, so the value is in pixels.
     */
    var heightPx: Int = 200
    /**
     * By default the image fills the parent's width.
     */
    var widthPx: Int = ViewGroup.LayoutParams.MATCH_PARENT

    var text: String = ""
    var textAllCaps: Boolean = false
    var textAligment: Int = Gravity.CENTER
    var gravity: Int = Gravity.LEFT
    /**
     * `bind` applies this with `COMPLEX_UNIT_PX`, so it must already be a pixel size.
     */
    var textSizePx: Float = getDp(18f)
    var textColorRes: Int = R.color.white
    var textBackgroundColorRes: Int = R.color.colorAccent

    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    var typeface: Typeface? = null
    var linkColor = R.color.white

    override fun bind(holder: DynamicViewHolder) {
        val itemView = holder.itemView

        val photoImageView = itemView.findViewById<ImageView>(R.id.photo)
        photoImageView.scaleType = scaleType
        // This changes the inflated view's existing layout params in place, so the layout must
        // give `photo` params.
        photoImageView.layoutParams.height = heightPx
        photoImageView.layoutParams.width = widthPx

        // The `!!` is needed because a mutable property is not smart-cast. Loading and the
        // progress bar are handed to `GlideUtils.load`.
        if (drawableRes != null) {
            GlideUtils.load(
                    drawableRes!!,
                    photoImageView,
                    itemView.findViewById(R.id.photoProgressBar),
                    itemView.context.applicationContext,
                    true)
        } else {
            // Loads `url` cropped to a circle. The placeholder drawable shows while the image
            // loads, when the load fails and when the model is null.
            GlideApp.with(getAppContext())
                    .load(url)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .circleCrop()
                    .fallback(R.drawable.placeholder)
                    .into(itemView.findViewById(R.id.photo))
            // This Glide request does not manage the progress bar, so it is switched off here
            // right away.
            visible(itemView.findViewById(R.id.photoProgressBar), false)
        }


        // `text` cannot be null, so only the empty string hides the caption. A caption made only
        // of spaces is still shown.
        if (text.isNullOrEmpty()) {
            itemView.findViewById<TextView>(R.id.subtitleTextView).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.subtitleTextView).apply {
                visibility = View.VISIBLE
                    setText(this@CircleImageWidget.text)
                itemView.findViewById<TextView>(R.id.subtitleTextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                // Inside `apply`, this `gravity` belongs to the TextView, so `textAligment` sets
                // the caption's alignment.
                gravity = textAligment
                setTextColor(getETColor(itemView.context.applicationContext, textColorRes))
                background = getETDrawable(itemView.context.applicationContext, textBackgroundColorRes)
            }
        }

        // Both branches set clickability and the listener explicitly, so a view bound earlier with
        // a listener is reset when none is given.
        if (onClickListener != null) {
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).isClickable = true
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).setOnClickListener(onClickListener)
        } else {
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).isClickable = false
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).setOnClickListener(null)
        }

    }
}
