/*
 * Decodes one drawable once, at construction, and cuts a tile out of it on each get call; a
 * resource that fails to decode leaves every piece null.
 */
package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import cz.jalmevel.et_kutils.appContext

/** A background picture cut into a grid of columns × rows pieces, one per dashboard tile. */
class BackgroundImageCut(@DrawableRes res: Int, private val columns: Int, private val rows: Int) {

    private val bitmap: Bitmap? = BitmapFactory.decodeResource(appContext.resources, res)

    /** The piece at this column and row, or null outside the grid. */
    operator fun get(column: Int, row: Int): Bitmap? {
        val source = bitmap ?: return null
        if (column !in 0 until columns || row !in 0 until rows) return null
        // Integer division: a 1000 px wide picture in 3 columns gives 333 px pieces, so the last
        // pixel column is left out of every piece.
        val width = source.width / columns
        val height = source.height / rows
        return Bitmap.createBitmap(source, column * width, row * height, width, height)
    }
}
