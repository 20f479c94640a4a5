package cz.jalmevel.cityguide.utils

import android.graphics.drawable.Drawable

/** A page of ContainnerWidget: its tab (name, icon) and its text, in its colours. */
class ContainerType(
    val name: String?,
    val text: String?,
    val color: Int,
    val textColor: Int,
    val icon: Drawable? = null
)
