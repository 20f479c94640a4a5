/*
 * Three lookups against the library's R ids on every read. The action button is typed as the
 * material FloatingActionButton, so its own methods are available.
 */
package kotlinx.android.synthetic.main.widget_image_with_button.view

import android.view.View
import cz.jalmevel.et_kutils.R
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.material.floatingactionbutton.FloatingActionButton

val View.photo: ImageView get() = findViewById(R.id.photo)
val View.photoProgressBar: ProgressBar get() = findViewById(R.id.photoProgressBar)
val View.floatingActionButton: FloatingActionButton get() = findViewById(R.id.floatingActionButton)
