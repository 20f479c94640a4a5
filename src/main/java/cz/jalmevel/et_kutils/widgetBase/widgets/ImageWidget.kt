/*
 * Binds one recycled view to this widget's mutable properties, so every property must be set
 * before bind runs. bind sizes the photo, loads either a local drawable or the url through Glide,
 * shows or hides the subtitle, and wires the click listener. Because holders are reused, the
 * image, subtitle and click steps each write both of their outcomes. A null maxWidthPx or
 * backgroundColorRes, however, leaves whatever a previous bind set.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import kotlinx.android.synthetic.main.widget_image.view.*

open class ImageWidget: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    // Pixels, written straight into layoutParams.height with no dp conversion.
    open var heightPx = 200
    // Assigned to layoutParams.width, where -1 equals ViewGroup.LayoutParams.MATCH_PARENT.
    open var widthPx = -1
    var drawableRes: Int? = null
    var maxWidthPx: Int? = null
    var maxPixelRatio: Int? = null

    var backgroundColorRes: Int? = null
    var url = "";
    var text = ""
    // bind applies this with COMPLEX_UNIT_PX, so the stored value is used as pixels and is not
    // scaled again.
    var textSizePx = 18f.getDp()
    var textColorRes = R.color.white
    var textBackgroundColorRes = R.color.colorAccent
    var gravity = Gravity.LEFT
    // Used as the subtitle's gravity, combining both centre flags so the text is centred on both
    // axes.
    var textAligment = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
    var textAllCaps = false
    var typeface: Typeface? = null

    open var scaleType = ImageView.ScaleType.CENTER_CROP

    var linkColor = R.color.white

    override val viewLayoutId: Int = R.layout.widget_image

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val view = holder.itemView
        view.photo.scaleType = scaleType
        view.photo.layoutParams.height = heightPx
        view.photo.layoutParams.width = widthPx
        // When null, the photo keeps the max width it already had.
        maxWidthPx?.let {
            view.photo.maxWidth = it
        }

        backgroundColorRes?.let {
            view.setBackgroundColor(view.etColor(it))
        }

        // A local drawable takes precedence over url; Glide does not load it, and an earlier load
        // into the view is cancelled.
        if (drawableRes != null) {
            GlideApp.with(appContext).clear(view.photo)
            view.photo.setImageDrawable(appContext.getETDrawable(drawableRes!!))
            view.photoProgressBar.visible(false)
        }else{
            // The placeholder shows while loading, on error and for a null model. The progress bar
            // is hidden as soon as the load starts, not when it finishes.
            GlideApp.with(appContext)
                .load(url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .fallback(R.drawable.placeholder)
                .into(view.photo)
            view.photoProgressBar.visible(false)
        }

        // text is a non-null String, so this only tests for empty. Empty text uses GONE, so the
        // subtitle takes no layout space.
        if (!text.isNullOrEmpty()){
            view.subtitleTextView.apply {
                visibility = View.VISIBLE
                this.text = this@ImageWidget.text
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                gravity = textAligment
                setTextColor(view.context.applicationContext.getETColor(textColorRes))
                // The colour resource id is resolved as a drawable and set as the whole
                // background.
                background = view.context.applicationContext.getETDrawable(textBackgroundColorRes)
            }
        }else{
            view.subtitleTextView.visibility = View.GONE
        }

        // Clicks go to contentLinearLayout. Clearing the listener when it is null stops a reused
        // view from firing an earlier widget's listener.
        if (onClickListener != null) {
            view.contentLinearLayout.isClickable = true
            view.contentLinearLayout.setOnClickListener(onClickListener)
        }else{
            view.contentLinearLayout.isClickable = false
            view.contentLinearLayout.setOnClickListener(null)
        }

    }

}
