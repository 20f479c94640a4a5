/*
 * Reads float-format dimen resources as raw floats, following resource references, rather than
 * converting them to pixels as getDimension does.
 */
package cz.jalmevel.cityguide.utils

import android.util.TypedValue
import androidx.annotation.DimenRes
import cz.jalmevel.et_kutils.appContext

/** Float values kept as dimens (`<item type="dimen" format="float">`). */
object Floats {
    fun get(@DimenRes res: Int): Float = TypedValue().also { appContext.resources.getValue(res, it, true) }.float
}
