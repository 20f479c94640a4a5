/*
 * The same three lookups as in widget_dashboard, plus two ConstraintLayout Guidelines, all against
 * the app's R ids.
 */
package kotlinx.android.synthetic.main.widget_dashboard3.view

import android.view.View
import cz.jalmevel.cityguide.R

// The views of layout widget_dashboard3, looked up by id (what the Kotlin Android Extensions generated).
val View.iconAppCompactImageView: android.widget.ImageView get() = findViewById(R.id.iconAppCompactImageView)
val View.bubbleCardView: androidx.cardview.widget.CardView get() = findViewById(R.id.bubbleCardView)
val View.bubbleTextView: android.widget.TextView get() = findViewById(R.id.bubbleTextView)
/**
 * Guideline is an invisible ConstraintLayout helper, so these views only position others.
 */
val View.xGuideline: androidx.constraintlayout.widget.Guideline get() = findViewById(R.id.xGuideline)
val View.yGuideline: androidx.constraintlayout.widget.Guideline get() = findViewById(R.id.yGuideline)
