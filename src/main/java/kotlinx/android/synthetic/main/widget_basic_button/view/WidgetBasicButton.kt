/*
 * Each read repeats the lookup. titleTextView and arrowAppCompactImageView also exist in the
 * widget_expandable_notification package, so star-importing both makes those names ambiguous.
 */
package kotlinx.android.synthetic.main.widget_basic_button.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.cityguide.R

// The views of layout widget_basic_button, looked up by id (what the Kotlin Android Extensions generated).
val View.iconAppCompactImageView: ImageView get() = findViewById(R.id.iconAppCompactImageView)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
val View.arrowAppCompactImageView: ImageView get() = findViewById(R.id.arrowAppCompactImageView)
