/*
 * Binds a photo with a floating action button on top. bind sets size and scale from the
 * properties, then loads the image. A local drawable goes through GlideUtils as a circle;
 * otherwise the url goes through Glide with a placeholder. bind then sets the button icon from
 * buttonRes. Clicks go only to the button.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.widget.ImageView

import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.visible
import kotlinx.android.synthetic.main.widget_image_with_button.view.*

open class ImageWidgetWithButton: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    var drawableRes: Int? = null

    var backgroundColorRes: Int? = null
    var url = "";

    // Applied on every bind through setImageResource.
    var buttonRes = R.drawable.ic_add
    open var heightPx = 200
    open var widthPx = -1

    open var scaleType = ImageView.ScaleType.CENTER_CROP

    var linkColor = R.color.white

    override val viewLayoutId: Int = R.layout.widget_image_with_button

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val view = holder.itemView
        view.photo.scaleType = scaleType
        view.photo.layoutParams.height = heightPx
        view.photo.layoutParams.width = widthPx

        backgroundColorRes?.let {
            view.setBackgroundColor(view.etColor(it))
        }

        // Only this path passes the progress bar to GlideUtils. The url path hides the bar as soon
        // as the load starts.
        if (drawableRes != null) {
            GlideUtils.load(
                drawableRes = drawableRes!!,
                imageView = view.photo,
                progressBar = view.photoProgressBar,
                context = view.context.applicationContext,
                isCircle = true
            )
        }else{
            GlideApp.with(appContext)
                .load(url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .fallback(R.drawable.placeholder)
                .into(view.photo)
            view.photoProgressBar.visible(false)
        }

        view.floatingActionButton.setImageResource(buttonRes)

        // The root listener is cleared on every bind, so a reused view never reacts to clicks
        // outside the button.
        view.setOnClickListener(null)
        // With no listener, the button is made non-clickable, and any listener from a previous
        // bind is dropped.
        if (onClickListener != null) {
            view.floatingActionButton.isClickable = true
            view.floatingActionButton.setOnClickListener(onClickListener)
        }else{
            view.floatingActionButton.isClickable = false
            view.floatingActionButton.setOnClickListener(null)
        }

    }

}
