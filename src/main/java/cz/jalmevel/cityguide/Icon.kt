package cz.jalmevel.cityguide

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.graphics.drawable.DrawableCompat
import cz.jalmevel.et_kutils.appContext

/**
 * An icon by its reference: `assets://name` is the app's asset `name.png`, any other reference (or none, or a missing
 * asset) a plain placeholder dot. Tinted with tintColor when one is given.
 */
class Icon(
    val iconUrl: String? = null,
    val tintColor: Int? = null,
    /** Whether the item it stands for is opened (block cleaning's list passes it on). */
    val iconState: cz.jalmevel.cityguide.utils.IconStateType = cz.jalmevel.cityguide.utils.IconStateType.DEFAULT
) {
    val drawable: Drawable
        get() {
            val drawable = load() ?: GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setSize(SIZE, SIZE)
                setColor(PLACEHOLDER_COLOR)
            }
            // mutate keeps the tint from spreading to other drawables that share the same constant
            // state.
            return tintColor?.let { DrawableCompat.wrap(drawable.mutate()).apply { DrawableCompat.setTint(this, it) } } ?: drawable
        }

    private fun load(): Drawable? {
        val name = iconUrl?.takeIf { it.startsWith(ASSETS) }?.removePrefix(ASSETS) ?: return null
        return try {
            appContext.assets.open("$name.png").use { BitmapFactory.decodeStream(it) }
                ?.let { BitmapDrawable(appContext.resources, it) }
        } catch (e: java.io.IOException) {
            null
        }
    }

    companion object {
        const val ASSETS = "assets://"
        private const val SIZE = 48
        private const val PLACEHOLDER_COLOR = 0xFF607D8B.toInt()
    }
}
