package kotlinx.android.synthetic.main.widget_slide.view

import android.view.View
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.cityguide.R

// The views of layout widget_slide, looked up by id (what the Kotlin Android Extensions generated).
val View.viewPager: ViewPager get() = findViewById(R.id.viewPager)
