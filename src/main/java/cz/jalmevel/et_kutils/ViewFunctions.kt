package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

// The plain (non-extension) form of Context.getETDrawable: in ResourceUtils.kt it would clash with it on the JVM.

fun getETDrawable(context: Context, @DrawableRes res: Int): Drawable? = context.getETDrawable(res)
