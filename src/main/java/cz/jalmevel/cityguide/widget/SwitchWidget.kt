package cz.jalmevel.cityguide.widget

import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * A row with a title and a switch (minimal: the members that the item editor reads; the settings' callers of issue 9
 * add theirs).
 */
class SwitchWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_mp_filter_row

    var title: String = ""
    var isChecked: Boolean = false

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.textView).text = title
        holder.itemView.findViewById<SwitchCompat>(R.id.switchView).apply {
            setOnCheckedChangeListener(null)
            isChecked = this@SwitchWidget.isChecked
            setOnCheckedChangeListener { _, checked -> this@SwitchWidget.isChecked = checked }
        }
    }
}
