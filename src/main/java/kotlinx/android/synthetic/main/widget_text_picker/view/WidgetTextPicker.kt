/*
 * Finds the title TextView and the Spinner by the library's R ids on every read.
 */
package kotlinx.android.synthetic.main.widget_text_picker.view

import android.view.View
import cz.jalmevel.et_kutils.R
import android.widget.TextView
import android.widget.Spinner

val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
val View.nameSpinner: Spinner get() = findViewById(R.id.nameSpinner)
