/*
 * Binds a bold main category header with a switch on the same row layout as the subcategory rows.
 * Its state is kept in checked and updated from the user's toggles before they are forwarded to
 * the optional listener. Changes made by subcategories go through changeCheckWithoutChange, which
 * rebinds without firing the listener.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** The header of a marketplace main category in the filter: its name on the section's colour and a switch for all its subcategories. */
class MpFilterHeaderWidget(idString: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idString) {
    override val viewLayoutId = R.layout.widget_mp_filter_row

    var headerText: String = ""
    var backgroundColor: Int? = null
    var checked: Boolean = false
    var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null

    /** Shows [checked] without calling the listener (a subcategory changed it). */
    fun changeCheckWithoutChange(checked: Boolean) {
        this.checked = checked
        // Rebinding is silent because bind detaches the listener before setting isChecked.
        updateAdapter()
    }

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        val switch = view.findViewById<SwitchCompat>(R.id.switchView)
        view.findViewById<TextView>(R.id.textView).apply {
            text = headerText
            // The current typeface is kept and only its style is switched to bold.
            setTypeface(typeface, Typeface.BOLD)
        }
        backgroundColor?.let { view.setBackgroundColor(it) }
        // The detach keeps the restored state from reaching onCheckedChanges.
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = checked
        switch.setOnCheckedChangeListener { button, isChecked ->
            checked = isChecked
            onCheckedChanges?.onCheckedChanged(button, isChecked)
        }
        // A tap anywhere on the row toggles the switch and runs the same listener as a direct tap.
        view.setOnClickListener { switch.toggle() }
    }
}
