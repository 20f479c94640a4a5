package kotlinx.android.synthetic.main.widget_slide.view

import android.view.View
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.cityguide.R

val View.viewPager: ViewPager get() = findViewById(R.id.viewPager)
