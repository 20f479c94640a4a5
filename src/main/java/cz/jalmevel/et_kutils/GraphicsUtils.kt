/*
 * Stateless helpers for colours, ripple drawables, shadowed bitmaps and email text, each working
 * on its inputs alone.
 */
package cz.jalmevel.et_kutils

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable

object ColorsUtils {
    /** The colour made darker by [percent] per cent. */
    fun darken(color: Int, percent: Int): Int {
        // The percent is clamped to 0..100 and each RGB channel is scaled while alpha is kept, so
        // 25 turns a channel value of 200 into 150.
        val f = (100 - percent.coerceIn(0, 100)) / 100f
        return Color.argb(Color.alpha(color), (Color.red(color) * f).toInt(), (Color.green(color) * f).toInt(), (Color.blue(color) * f).toInt())
    }
}

object DrawableUtils {
    /** [content] with a ripple of [rippleColor] on touch. */
    fun getRippleDrawable(rippleColor: Int, content: Drawable?): Drawable =
        RippleDrawable(ColorStateList.valueOf(rippleColor), content, content ?: ColorDrawable(Color.WHITE))
}

object BitmapUtils {
    /** [src] on a soft shadow of [size] px around it. */
    fun doShadow(src: Bitmap, size: Int): Bitmap {
        // The output grows by size on every side, so with size 10 a 100x50 source gives a 120x70
        // bitmap.
        val out = Bitmap.createBitmap(src.width + 2 * size, src.height + 2 * size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        if (size > 0) {
            // extractAlpha keeps only the source's shape, so the blurred shadow follows its
            // outline rather than its rectangle.
            val alpha = src.extractAlpha()
            val paint = Paint().apply {
                // The shadow is black at alpha 110 of 255.
                color = Color.argb(110, 0, 0, 0)
                maskFilter = BlurMaskFilter(size.toFloat(), BlurMaskFilter.Blur.NORMAL)
            }
            canvas.drawBitmap(alpha, size.toFloat(), size.toFloat(), paint)
        }
        // The source is drawn last at the same offset, so it sits on top of its shadow.
        canvas.drawBitmap(src, size.toFloat(), size.toFloat(), null)
        return out
    }
}

object ValidatorUtil {
    /**
     * The whole string must match the platform's EMAIL_ADDRESS pattern.
     */
    fun isEmailValid(email: String): Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
