/*
 * Binds a button showing the plate text, which also serves as the widget's hash.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** The button with the vehicle's licence plate (RZ) of the MPLA price list; a tap lets the user change it. */
class MplaRzButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_mpla_rz_button

    /**
     * Nullable: a null text leaves the button empty.
     */
    var text: String? = ""

    override fun getHash() = text

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.rzTextView).text = text
    }
}
