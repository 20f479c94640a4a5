/*
 * Sets a TextView's left and right compound drawables, loaded through AppCompatResources so vector
 * resources work. Each can be tinted by a colour resource (resolved to a value first) or by a
 * colour value. A null resource leaves that side empty.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat

object VectorUtils {
    /** Puts the (vector) drawables left and right of the text, each tinted with a colour resource. */
    fun setCompoundDrawablesWithIntrinsicBounds(context: Context, textView: TextView, @DrawableRes left: Int?, @ColorRes leftColorRes: Int?,
                                                @DrawableRes right: Int?, @ColorRes rightColorRes: Int?) =
        setCompoundDrawablesWithIntrinsicBoundsColors(context, textView, left, leftColorRes?.let { getETColor(context, it) },
            right, rightColorRes?.let { getETColor(context, it) })

    /** The same with colour values. */
    fun setCompoundDrawablesWithIntrinsicBoundsColors(context: Context, textView: TextView, @DrawableRes left: Int?, leftColor: Int?,
                                                      @DrawableRes right: Int?, rightColor: Int?) {
        // Top and bottom are always cleared; intrinsic bounds use each drawable's own size.
        textView.setCompoundDrawablesWithIntrinsicBounds(load(context, left, leftColor), null, load(context, right, rightColor), null)
    }

    private fun load(context: Context, res: Int?, color: Int?): Drawable? {
        // With no resource id, or when loading returns null, that side gets no drawable.
        val drawable = res?.let { AppCompatResources.getDrawable(context, it) } ?: return null
        if (color == null) return drawable
        // mutate keeps the tint from reaching other users of the same resource's shared drawable
        // state.
        return DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }
    }
}
