package cz.jalmevel.et_kutils

import android.view.View

/** [view] shown (VISIBLE) or not (GONE); the form of [View.visible] that takes the view as an argument. */
fun visible(view: View, show: Boolean) = view.visible(show)
