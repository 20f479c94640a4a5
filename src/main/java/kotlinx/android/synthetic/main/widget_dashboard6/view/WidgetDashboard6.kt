/*
 * Lookups for widget_dashboard6 against the app's R ids, with one findViewById per read. Several
 * names repeat those of the other dashboard packages and become ambiguous when star-imported
 * together. Here textView and textBubble are plain TextViews, and imageTileBg is an ImageView.
 */
package kotlinx.android.synthetic.main.widget_dashboard6.view

import android.view.View
import cz.jalmevel.cityguide.R

// The views of layout widget_dashboard6, looked up by id (what the Kotlin Android Extensions generated).
val View.iconAppCompactImageView: android.widget.ImageView get() = findViewById(R.id.iconAppCompactImageView)
val View.containerCoordinatorLayout: androidx.coordinatorlayout.widget.CoordinatorLayout get() = findViewById(R.id.containerCoordinatorLayout)
val View.textView: android.widget.TextView get() = findViewById(R.id.textView)
val View.imageTileBg: android.widget.ImageView get() = findViewById(R.id.imageTileBg)
val View.xGuideline: androidx.constraintlayout.widget.Guideline get() = findViewById(R.id.xGuideline)
val View.yGuideline: androidx.constraintlayout.widget.Guideline get() = findViewById(R.id.yGuideline)
val View.textBubble: android.widget.TextView get() = findViewById(R.id.textBubble)
