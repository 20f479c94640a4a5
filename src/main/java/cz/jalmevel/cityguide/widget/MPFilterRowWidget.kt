/*
 * Binds a category row with a switch. It keeps isChecked in step with the user's toggles and
 * forwards them to the optional listener. Changes made by a parent header go through
 * switchFromParent, which rebinds with the new state. That path does not call the listener,
 * because bind detaches it while restoring the state. A tap anywhere on the row toggles the
 * switch.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** A marketplace category row: its name and a switch that checks it. */
class MPFilterRowWidget(idString: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idString) {
    override val viewLayoutId = R.layout.widget_mp_filter_row

    var text: String = ""
    var isChecked: Boolean = false
    var tintColor: Int? = null
    /**
     * These hold colour resource ids, resolved through getETColor at bind; tintColor is a colour
     * value.
     */
    var backgroundColorRes: Int? = null
    var textColorRes: Int? = null
    private var onCheckedChanges: CompoundButton.OnCheckedChangeListener? = null

    /** Hears the user's changes of the switch. */
    fun setOnCheckedChanges(listener: CompoundButton.OnCheckedChangeListener?) {
        onCheckedChanges = listener
    }

    /** Shows the state that the category's header gave it, without calling the listener. */
    fun switchFromParent(checked: Boolean) {
        isChecked = checked
        // This rebinds the row. Because bind detaches the listener before setting isChecked, no
        // change event is sent.
        updateAdapter()
    }

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        val switch = view.findViewById<SwitchCompat>(R.id.switchView)
        view.findViewById<TextView>(R.id.textView).apply {
            text = this@MPFilterRowWidget.text
            textColorRes?.let { setTextColor(context.getETColor(it)) }
        }
        backgroundColorRes?.let { view.setBackgroundColor(view.context.getETColor(it)) }
        // Only the thumb is tinted; the track keeps its own colour.
        tintColor?.let { switch.thumbTintList = ColorStateList.valueOf(it) }
        // Without this, setting isChecked would fire the listener from the previous binding.
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = isChecked
        switch.setOnCheckedChangeListener { button, checked ->
            isChecked = checked
            onCheckedChanges?.onCheckedChanged(button, checked)
        }
        // Toggling the switch fires the listener above, so row taps and switch taps take the same
        // path.
        view.setOnClickListener { switch.toggle() }
    }
}
