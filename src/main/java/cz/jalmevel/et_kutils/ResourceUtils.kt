package cz.jalmevel.et_kutils

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Colour value of a colour resource. */
@JvmName("getETColorOf")
fun getETColor(context: Context, @ColorRes res: Int): Int = ContextCompat.getColor(context, res)

fun Context.getETColor(@ColorRes res: Int): Int = getETColor(this, res)

/** Sets the text colour from a colour resource. */
fun android.widget.TextView.color(@ColorRes res: Int) = setTextColor(getETColor(context, res))

/** Colour value of a colour resource, from the application context (callable on any receiver). */
fun Any?.etColor(@ColorRes res: Int): Int = getETColor(appContext, res)

/** Colour value of a colour resource. */
fun EtColorRes(@ColorRes res: Int): Int = getETColor(appContext, res)

fun Context.getETDrawable(@DrawableRes res: Int): Drawable? = ContextCompat.getDrawable(this, res)

/** The drawable [res] tinted with the colour value [color]. */
@JvmName("getETDrawableTinted")
fun getETDrawable(context: Context, @DrawableRes res: Int, color: Int): Drawable? =
    ContextCompat.getDrawable(context, res)?.mutate()?.let { d ->
        DrawableCompat.wrap(d).also { DrawableCompat.setTint(it, color) }
    }

fun Context.getETDrawable(@DrawableRes res: Int, color: Int?): Drawable? =
    if (color != null) getETDrawable(this, res, color) else getETDrawable(res)

/** The drawable [res], tinted with [color] when there is one (the form that widgets call on their row's view). */
fun android.view.View.etDrawable(@DrawableRes res: Int, color: Int? = null): Drawable? = context.getETDrawable(res, color)

fun etDrawable(@DrawableRes res: Int, color: Int): Drawable? = getETDrawable(appContext, res, color)

private val density get() = Resources.getSystem().displayMetrics.density

/** dp to px */
fun Int.getDp(): Int = (this * density + 0.5f).toInt()
fun Float.getDp(): Float = this * density
@JvmName("getDpOf")
fun getDp(dp: Int): Int = dp.getDp()
@JvmName("getDpOfFloat")
fun getDp(dp: Float): Float = dp.getDp()
fun getDp(dp: Double): Double = dp * density

val Int.dp: Int @JvmName("dpOfInt") get() = getDp()
val Float.dp: Float @JvmName("dpOfFloat") get() = getDp()

fun View.visible(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

/** Shows the view growing from nothing to its full height. */
fun View.expand() {
    measure(View.MeasureSpec.makeMeasureSpec((parent as? View)?.width ?: 0, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    val target = measuredHeight
    layoutParams.height = 0
    visibility = View.VISIBLE
    android.animation.ValueAnimator.ofInt(0, target).apply {
        addUpdateListener {
            layoutParams.height = if (it.animatedFraction == 1f) android.view.ViewGroup.LayoutParams.WRAP_CONTENT else it.animatedValue as Int
            requestLayout()
        }
        duration = 200
    }.start()
}

/** Shrinks the view to nothing, then hides it. */
fun View.collapse() {
    val start = height
    android.animation.ValueAnimator.ofInt(start, 0).apply {
        addUpdateListener {
            if (it.animatedFraction == 1f) {
                visibility = View.GONE
                layoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            } else layoutParams.height = it.animatedValue as Int
            requestLayout()
        }
        duration = 200
    }.start()
}
