/*
 * Shows a settings row whose switch mirrors the `checked` field. bind copies the title, optional
 * background and state into the row's views. A toggle by the user writes back into `checked` first
 * and then calls the listener from setOnCheckedChange, so a later rebind keeps the user's choice.
 * checkedFun changes the field and asks the adapter to rebind.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** A row with a title and a switch on [backgroundColor] (a colour value); a toggle by the user is told to the listener. */
class SwitchWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_switch

    var title: String = ""
    var checked: Boolean = false
    var backgroundColor: Int? = null
    private var onCheckedChange: ((Boolean) -> Unit)? = null

    /** Sets the switch from the code (the listener isn't told). */
    var checkedFun: Boolean
        get() = checked
        set(value) {
            checked = value
            // Rebinding is what moves the new value onto the visible switch.
            updateAdapter()
        }

    fun setOnCheckedChange(listener: (Boolean) -> Unit) {
        onCheckedChange = listener
    }

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.switchTitleTextView).text = title
        // With no colour given, the view keeps whatever background it already has.
        backgroundColor?.let { holder.itemView.setBackgroundColor(it) }
        holder.itemView.findViewById<SwitchCompat>(R.id.switchView).apply {
            // The listener is detached before isChecked is set, so restoring the stored state
            // never fires a callback.
            setOnCheckedChangeListener(null)
            isChecked = checked
            contentDescription = title
            setOnCheckedChangeListener { _, isChecked ->
                checked = isChecked
                onCheckedChange?.invoke(isChecked)
            }
        }
    }
}
