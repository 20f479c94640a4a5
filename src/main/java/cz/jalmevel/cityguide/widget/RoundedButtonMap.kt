/*
 * Extends the library's rounded button so that a place icon is drawn before its text.
 */
package cz.jalmevel.cityguide.widget

import android.widget.Button
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget

/** A rounded button that picks places: a place mark before its text, in the text's colour. */
class RoundedButtonMap : RoundedButtonWidget() {

    override fun bind(holder: DynamicViewHolder) {
        // The base bind runs first so that the button's text and colour are set up before the icon
        // is added.
        super.bind(holder)
        val button = holder.itemView.findViewById<Button>(R.id.roundedButton)
        // This is null when no text colour resource is set, so the Icon is built without a tint.
        val tint = textColorRes?.let { button.context.getETColor(it) }
        // The icon goes at the relative start, so it moves to the right in right-to-left layouts.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(Icon("assets://poi", tint).drawable, null, null, null)
    }
}
