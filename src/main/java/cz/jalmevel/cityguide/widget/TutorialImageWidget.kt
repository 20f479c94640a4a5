/*
 * Binds one tutorial page, putting the icon's drawable into the image view and the page text into
 * the text view below it.
 */
package cz.jalmevel.cityguide.widget

import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** The picture of a tutorial page, taking the height left to it, with the page's text under it. */
class TutorialImageWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_tutorial_image

    var icon: Icon? = null
    var text: String? = null

    override fun bind(holder: DynamicViewHolder) {
        // A null icon sets a null drawable, which clears the image.
        holder.itemView.findViewById<ImageView>(R.id.tutorialImageView).setImageDrawable(icon?.drawable)
        // Text is always set, empty for null, so the view never keeps earlier text.
        holder.itemView.findViewById<TextView>(R.id.tutorialTextView).text = text.orEmpty()
    }
}
