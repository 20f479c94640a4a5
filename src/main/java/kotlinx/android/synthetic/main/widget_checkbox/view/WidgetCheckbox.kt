/*
 * One property that finds the CheckBox by the library's R.id.checkBox on each read.
 */
package kotlinx.android.synthetic.main.widget_checkbox.view

import android.view.View
import cz.jalmevel.et_kutils.R
import android.widget.CheckBox

val View.checkBox: CheckBox get() = findViewById(R.id.checkBox)
