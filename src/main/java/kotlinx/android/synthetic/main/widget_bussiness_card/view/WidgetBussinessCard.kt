/*
 * Nine lookups into the app's R ids, repeated on every read. Nothing is cached, so a bind that
 * touches many of them walks the view tree each time.
 */
package kotlinx.android.synthetic.main.widget_bussiness_card.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import cz.jalmevel.cityguide.R

// The views of layout widget_bussiness_card, looked up by id (what the Kotlin Android Extensions generated).
val View.imageThumbBg: ImageView get() = findViewById(R.id.imageThumbBg)
val View.imageThumb: ImageView get() = findViewById(R.id.imageThumb)
val View.inicialsTextView: TextView get() = findViewById(R.id.inicialsTextView)
val View.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val View.nameTextView: TextView get() = findViewById(R.id.nameTextView)
val View.descriptionTextView: TextView get() = findViewById(R.id.descriptionTextView)
val View.itemsLinearLayout: LinearLayout get() = findViewById(R.id.itemsLinearLayout)
val View.arrowImageView: ImageView get() = findViewById(R.id.arrowImageView)
/**
 * The same name and type exist in widget_expandable_notification's package, so star-importing both
 * makes it ambiguous.
 */
val View.titleLinearLayout: LinearLayout get() = findViewById(R.id.titleLinearLayout)
