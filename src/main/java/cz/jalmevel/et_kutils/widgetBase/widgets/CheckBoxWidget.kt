/*
 * Shows a labelled checkbox from widget_checkbox. Bind sets the label and keeps a reference to the
 * checkbox, and getChecked reads its live state through that reference.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.widget.CheckBox

import cz.jalmevel.et_kutils.R

import kotlinx.android.synthetic.main.widget_checkbox.view.*

class CheckBoxWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    var label: String = ""
    var boundCheckBox: CheckBox? = null

    override val viewLayoutId: Int
        get() = R.layout.widget_checkbox

    override fun bind(holder: DynamicViewHolder) = holder.itemView.run {
        this.checkBox.text = label
        boundCheckBox = this.checkBox
    }

    fun getChecked() : Boolean {
        // Returns false until bind has stored a checkbox.
        return boundCheckBox?.isChecked?:false
    }
}
