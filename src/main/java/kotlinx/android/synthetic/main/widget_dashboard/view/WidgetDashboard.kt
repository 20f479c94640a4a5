/*
 * Types are written with their full package names, so the file imports only View and R; each read
 * repeats the lookup.
 */
package kotlinx.android.synthetic.main.widget_dashboard.view

import android.view.View
import cz.jalmevel.cityguide.R

// The views of layout widget_dashboard, looked up by id (what the Kotlin Android Extensions generated).
val View.iconAppCompactImageView: android.widget.ImageView get() = findViewById(R.id.iconAppCompactImageView)
val View.bubbleCardView: androidx.cardview.widget.CardView get() = findViewById(R.id.bubbleCardView)
val View.bubbleTextView: android.widget.TextView get() = findViewById(R.id.bubbleTextView)
