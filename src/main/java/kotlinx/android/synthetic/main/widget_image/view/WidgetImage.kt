/*
 * Lookups against the library's R ids, repeated on every read. photo and photoProgressBar also
 * exist in widget_image_with_button's package, and contentLinearLayout in two more, so
 * star-importing them together is ambiguous.
 */
package kotlinx.android.synthetic.main.widget_image.view

import android.view.View
import cz.jalmevel.et_kutils.R
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.LinearLayout

val View.photo: ImageView get() = findViewById(R.id.photo)
val View.photoProgressBar: ProgressBar get() = findViewById(R.id.photoProgressBar)
val View.subtitleTextView: TextView get() = findViewById(R.id.subtitleTextView)
val View.contentLinearLayout: LinearLayout get() = findViewById(R.id.contentLinearLayout)
