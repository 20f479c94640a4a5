/*
 * Each property calls findViewById on every read and searches the receiver and its descendants for
 * ids of cz.jalmevel.cityguide.R. It finds the view only on an inflated slider_view or a parent of
 * it, so keep the result in a local when it is used often.
 */
package kotlinx.android.synthetic.main.slider_view.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import cz.jalmevel.cityguide.R

// The views of layout slider_view, looked up by id (what the Kotlin Android Extensions generated).
val View.cardView: CardView get() = findViewById(R.id.cardView)
val View.textLinearLayout: LinearLayout get() = findViewById(R.id.textLinearLayout)
val View.topTextView: TextView get() = findViewById(R.id.topTextView)
val View.bottomTextView: TextView get() = findViewById(R.id.bottomTextView)
val View.appCompactImageView: ImageView get() = findViewById(R.id.appCompactImageView)
