package cz.jalmevel.cityguide.utils

import androidx.annotation.DimenRes
import cz.jalmevel.et_kutils.appContext

/** A dimension resource in pixels. */
fun etDimen(@DimenRes res: Int): Float = appContext.resources.getDimension(res)
