/*
 * textView returns HtmlTextView, a TextView subclass from the htmltextview library, looked up with
 * the library's R.
 */
package kotlinx.android.synthetic.main.widget_text.view

import android.view.View
import cz.jalmevel.et_kutils.R
import org.sufficientlysecure.htmltextview.HtmlTextView
import android.widget.LinearLayout

val View.textView: HtmlTextView get() = findViewById(R.id.textView)
val View.contentLinearLayout: LinearLayout get() = findViewById(R.id.contentLinearLayout)
