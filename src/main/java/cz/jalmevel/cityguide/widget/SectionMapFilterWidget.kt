/*
 * Binds a map filter option: a marker icon and a switch. The user's toggles are written back into
 * checked before they are forwarded to the optional listener. Setting the state during bind does
 * not fire the listener.
 */
package cz.jalmevel.cityguide.widget

import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** A row of the map filter dialog: the option's marker icon and a switch with its name. */
class SectionMapFilterWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_section_map_filter

    var text: String = ""
    var checked: Boolean = false
    /**
     * The default Icon() is shown until the caller sets one.
     */
    var icon: Icon = Icon()
    private var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null

    fun setOnCheckedChanges(listener: CompoundButton.OnCheckedChangeListener) {
        onCheckedChanges = listener
    }

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<ImageView>(R.id.mapFilterIcon).setImageDrawable(icon.drawable)
        holder.itemView.findViewById<SwitchCompat>(R.id.mapFilterSwitch).apply {
            // This keeps the state restored below from reaching onCheckedChanges.
            setOnCheckedChangeListener(null)
            text = this@SectionMapFilterWidget.text
            isChecked = checked
            setOnCheckedChangeListener { button, isChecked ->
                checked = isChecked
                onCheckedChanges?.onCheckedChanged(button, isChecked)
            }
        }
    }
}
