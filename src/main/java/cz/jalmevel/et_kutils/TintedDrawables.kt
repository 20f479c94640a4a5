package cz.jalmevel.et_kutils

import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes

/** A drawable of the view's context, tinted with [tint] if one is given. */
fun etDrawable(view: View, @DrawableRes res: Int, tint: Int? = null): Drawable? = view.context.getETDrawable(res, tint)
