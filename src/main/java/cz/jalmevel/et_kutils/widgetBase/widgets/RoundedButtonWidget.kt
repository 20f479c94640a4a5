/*
 * bind builds a new rounded GradientDrawable from the colour fields each time and drops the theme
 * tint. It also sizes the button, dims it to half opacity when disabled and moves the click from
 * the row to the button.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.Button
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor

/** A button with rounded corners: [fillColor] is a colour value, the other colours are colour resources. */
open class RoundedButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_rounded_button
    var text: String = ""
    var fillColor: Int? = null
    var strokeColorRes: Int? = null
    var strokeWidthPx = 0
    var textColorRes: Int? = null
    var heightPx = ViewGroup.LayoutParams.WRAP_CONTENT
    var widthPx = ViewGroup.LayoutParams.MATCH_PARENT
    /**
     * Converted from 8 dp when the widget is created.
     */
    var roundRadiusPx = getDp(8f)
    /** 0 normal, 1 bold, 2 italic, 3 bold and italic */
    var typeface: Int? = null

    var isEnable = true

    override fun bind(holder: DynamicViewHolder) {
        val button = holder.itemView.findViewById<Button>(R.id.roundedButton)
        val context = button.context
        button.text = text
        // the theme's tint (a MaterialButton's colorPrimary) would paint over the fill
        button.backgroundTintList = null
        button.background = GradientDrawable().apply {
            cornerRadius = roundRadiusPx
            // Without fillColor no fill colour is set, so only the stroke, if any, shows.
            fillColor?.let { setColor(it) }
            // A stroke is drawn only when strokeColorRes is set.
            strokeColorRes?.let { setStroke(strokeWidthPx, context.getETColor(it)) }
        }
        textColorRes?.let { button.setTextColor(context.getETColor(it)) }
        typeface?.let { button.setTypeface(Typeface.create(button.typeface, it)) }
        // heightPx and widthPx may be pixel values or the LayoutParams constants.
        button.layoutParams = button.layoutParams.apply {
            height = heightPx
            width = widthPx
        }
        button.isEnabled = isEnable
        button.alpha = if (isEnable) 1f else 0.5f
        // The row gives up its click, so a tap outside the button does nothing.
        holder.itemView.setOnClickListener(null)
        holder.itemView.isClickable = false
        button.setOnClickListener(onClickListener)
        handleClickAccessibility(arrayOf(button))
    }
}
