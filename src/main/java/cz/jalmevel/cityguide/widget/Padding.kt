/*
 * Converts dp insets to pixels with getDp and applies them to a view, from either one value or a
 * list of values.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import cz.jalmevel.et_kutils.getDp

/** Pads a view by one value (all sides) or four (left, top, right, bottom), in dp. */
fun setPadding(view: View, inset: List<Int>) {
    // Every entry is converted before its count is checked.
    val px = inset.map { getDp(it) }
    // Four or more entries use the first four as left, top, right and bottom; for example,
    // [8,4,8,4]. One to three entries use only the first on every side, so [8,4] pads 8 on all
    // sides. An empty list leaves the padding unchanged.
    if (px.size >= 4) view.setPadding(px[0], px[1], px[2], px[3]) else px.firstOrNull()?.let { view.setPadding(it, it, it, it) }
}

/** Pads a view by the same value on all sides, in dp. */
@JvmName("setPaddingAll")
fun setPadding(view: View, inset: Int) = setPadding(view, listOf(inset))

/** Pads a view by [inset] dp on all sides (the configuration's icon insets), as the business cards call it. */
fun View.setPadding(inset: Int) = setPadding(this, listOf(inset))
