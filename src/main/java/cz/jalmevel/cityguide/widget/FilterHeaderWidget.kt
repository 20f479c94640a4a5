/*
 * Binds a filter section header: text, an optional band colour and a group switch. The switch
 * reports the user's changes only to onCheckedChanges and never writes them back into checked.
 */
package cz.jalmevel.cityguide.widget

import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** A header of the filter dialog on a coloured band, with a switch for the whole group. */
class FilterHeaderWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_filter_header

    var headerText: String = ""
    /**
     * The switch's toggles do not update this, so the caller must set it before any rebind, or the
     * old state returns.
     */
    var checked: Boolean = false
    var showSwitch: Boolean = true
    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null
    private var backgroundColor: Int? = null

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    override fun bind(holder: DynamicViewHolder) {
        // Applied only when set; if unset, the view's current background is left as it is.
        backgroundColor?.let { holder.itemView.setBackgroundColor(it) }
        holder.itemView.findViewById<TextView>(R.id.filterHeaderText).text = headerText
        holder.itemView.findViewById<SwitchCompat>(R.id.filterHeaderSwitch).apply {
            // The listener is detached before isChecked is set, so restoring the state does not
            // fire onCheckedChanges; it is reattached afterwards.
            setOnCheckedChangeListener(null)
            isChecked = checked
            visible(showSwitch)
            setOnCheckedChangeListener(onCheckedChanges)
        }
    }
}
