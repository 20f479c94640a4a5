package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes

// The plain (non-extension) forms of View.visible and Context.getETDrawable: in ResourceUtils.kt they would clash
// with those on the JVM.

fun visible(view: View?, show: Boolean) {
    view?.visible(show)
}

fun getETDrawable(context: Context, @DrawableRes res: Int): Drawable? = context.getETDrawable(res)
