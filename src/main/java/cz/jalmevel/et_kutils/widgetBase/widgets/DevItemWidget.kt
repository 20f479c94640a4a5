package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.View
import android.widget.CompoundButton
import android.widget.ToggleButton
import androidx.annotation.LayoutRes
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

class DevItemWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {
    @LayoutRes
    override val viewLayoutId = R.layout.widget_dev_item
    var title: String? = null
    var isOn = false
    var isEnabled_ = true
    var action: ((isOn_: Boolean) -> Unit)? = null
    var prefsConst: String? = null

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            // A null title shows as "null" in both labels.
            f_tbItem.textOn = "$title: ${getAppContext().getString(R.string.on_kutils)}"
            f_tbItem.textOff = "$title: ${getAppContext().getString(R.string.off_kutils)}"
            // The previous bind's listener is removed and the state applied before this bind's
            // listener is set, so restoring the state calls no action.
            f_tbItem.setOnCheckedChangeListener(null)
            f_tbItem.isChecked = isOn
            f_tbItem?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, isOn_: Boolean) {
                    // Kept in sync so a rebind and getState reflect the user's last toggle.
                    isOn = isOn_
                    action?.invoke(isOn_)
                }
            })
            f_tbItem?.isEnabled = isEnabled_
        }
    }

    fun getState() = isOn
}

val View.f_tbItem
    get() = this.findViewById<ToggleButton>(R.id.toogleButton)
