/*
 * Converts between dp, sp and px using the system display metrics, read afresh on each call.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

object DisplayUtils {
    private val metrics get() = Resources.getSystem().displayMetrics

    val displayWidthPx: Int
        get() = metrics.widthPixels

    fun spToPx(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics)

    /**
     * At density 2.0, 16 dp gives 32 px.
     */
    fun dpToPx(dp: Float): Float = dp * metrics.density

    fun pxToDp(px: Float): Float = px / metrics.density

    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // The status bar height is looked up by its dimension name; if the platform has no such
        // resource, the result is 0.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
