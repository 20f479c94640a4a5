/*
 * Binds a check box row of the filter, with an optional icon before it. The icon appears only when
 * map icons are enabled and a name is given. It shares tintColor with the check box.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.core.widget.CompoundButtonCompat
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** A value of the filter dialog: a check box with its text and, for map layers, the layer's icon. */
class FilterRowWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_filter_row

    var rowText: String = ""
    var checked: Boolean = false
    var tintColor: Int? = null
    var rowIcon: String? = null
    /**
     * Rows that are not map layers leave this false, so their icon stays hidden even when rowIcon
     * is set.
     */
    var useMapIcon: Boolean = false
    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<ImageView>(R.id.filterRowIcon).apply {
            // For example, useMapIcon true with rowIcon " " hides the icon, and so does rowIcon
            // "x" with useMapIcon false.
            val show = useMapIcon && !rowIcon.isNullOrBlank()
            visible(show)
            // The Icon gets the same tint as the check box, so the two match.
            if (show) setImageDrawable(Icon(rowIcon, tintColor).drawable)
        }
        holder.itemView.findViewById<CheckBox>(R.id.filterRowCheck).apply {
            // Detached so that setting isChecked does not call onCheckedChanges; reattached after
            // the state is set.
            setOnCheckedChangeListener(null)
            text = rowText
            isChecked = checked
            tintColor?.let { CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(it)) }
            setOnCheckedChangeListener(onCheckedChanges)
        }
    }
}
