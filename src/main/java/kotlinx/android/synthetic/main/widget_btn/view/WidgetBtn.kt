/*
 * One property that finds the Button by the library's R.id.button on each read.
 */
package kotlinx.android.synthetic.main.widget_btn.view

import android.view.View
import cz.jalmevel.et_kutils.R
import android.widget.Button

val View.button: Button get() = findViewById(R.id.button)
