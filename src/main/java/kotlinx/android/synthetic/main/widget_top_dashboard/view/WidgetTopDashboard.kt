/*
 * Two ImageView lookups against the app's R ids; the property names match the ids exactly,
 * including their capitals.
 */
package kotlinx.android.synthetic.main.widget_top_dashboard.view

import android.view.View
import cz.jalmevel.cityguide.R

// The views of layout widget_top_dashboard, looked up by id (what the Kotlin Android Extensions generated).
val View.imgSettings: android.widget.ImageView get() = findViewById(R.id.imgSettings)
val View.imageAppCOmpactImageView: android.widget.ImageView get() = findViewById(R.id.imageAppCOmpactImageView)
