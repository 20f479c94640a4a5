/*
 * The row is only a coloured block: bind sets its height and background, overriding the background
 * that bindDefault applied.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import androidx.annotation.ColorRes
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor

/** A blank row of [heightPx] in [color] (a colour resource): a spacer or, with margins, a divider. */
class SpaceWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_space
    var heightPx = getDp(8)
    @ColorRes
    var color = R.color.transparent

    /**
     * Runs after the base class has set its padding defaults and replaces them with zero.
     */
    init {
        paddingLeftPx = 0
        paddingTopPx = 0
        paddingRightPx = 0
        paddingBottomPx = 0
    }

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        view.layoutParams = view.layoutParams.apply { height = heightPx }
        view.setBackgroundColor(view.context.getETColor(color))
    }
}
