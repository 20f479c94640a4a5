package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes

/** A drawable of the view's context, tinted with [tint] if one is given. */
fun etDrawable(view: View, @DrawableRes res: Int, tint: Int? = null): Drawable? = view.context.getETDrawable(res, tint)

/** A drawable, tinted with [tint] if one is given. */
fun Context.getETDrawable(@DrawableRes res: Int, tint: Int?): Drawable? =
    if (tint != null) getETDrawable(this, res, tint) else getETDrawable(res)
