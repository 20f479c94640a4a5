/*
 * Binds one radio option of a group. The text, the checked state and an optional button tint come
 * from the fields.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.core.widget.CompoundButtonCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** A map style of the filter dialog: one radio button of the group. */
class FilterRadioButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_filter_radio

    var rowText: String = ""
    /**
     * This is only read at bind; a user's tap reaches onCheckedChanges but never changes it.
     */
    var checked: Boolean = false
    var tintColor: Int? = null
    var rowIcon: String? = null
    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<RadioButton>(R.id.filterRadio).apply {
            // Without this detach, setting isChecked below would fire the previous listener for a
            // change the user did not make.
            setOnCheckedChangeListener(null)
            text = rowText
            isChecked = checked
            // With no tint set, the button keeps its current tint.
            tintColor?.let { CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(it)) }
            setOnCheckedChangeListener(onCheckedChanges)
        }
    }
}
