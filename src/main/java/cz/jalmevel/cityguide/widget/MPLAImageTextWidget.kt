/*
 * Binds an icon and a text line in a colour, with a hash built from all three bound values.
 */
package cz.jalmevel.cityguide.widget

import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** A line of the MPLA payment overview: an icon and a text in [textColor]. */
class MPLAImageTextWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    /**
     * The hash below covers every bound field, so a change to any of them changes it.
     */
    override val viewLayoutId = R.layout.widget_mpla_image_text

    var text: String = ""
    @DrawableRes
    var iconRes: Int = 0
    @ColorInt
    var textColor: Int = 0xFF212121.toInt()

    /**
     * For example, the text "Paid", icon id 5 and a colour c give "Paid 5 c".
     */
    override fun getHash() = "$text $iconRes $textColor"

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<ImageView>(R.id.iconImageView).setImageResource(iconRes)
        holder.itemView.findViewById<TextView>(R.id.textTextView).apply {
            text = this@MPLAImageTextWidget.text
            setTextColor(textColor)
        }
    }
}
