/*
 * Lookups against the app's R ids, repeated on every read. The two LinearLayouts and the title and
 * arrow views are returned as such, so children are added or read through them.
 */
package kotlinx.android.synthetic.main.widget_expandable_notification.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.R

val View.contentLinearLayout: LinearLayout get() = findViewById(R.id.contentLinearLayout)
/**
 * SwitchCompat extends CompoundButton, so isChecked and setOnCheckedChangeListener apply.
 */
val View.allSwitch: SwitchCompat get() = findViewById(R.id.allSwitch)
val View.titleLinearLayout: LinearLayout get() = findViewById(R.id.titleLinearLayout)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
val View.bottomSeparatorView: View get() = findViewById(R.id.bottomSeparatorView)
val View.arrowAppCompactImageView: ImageView get() = findViewById(R.id.arrowAppCompactImageView)
