/*
 * A widget carries the display settings of one row, while a holder outlives it and passes from
 * widget to widget as the list recycles. So bindDefault resets every shared property on each bind
 * instead of trusting the holder's state: visibility, padding, margins, height, background, click
 * and accessibility. The holder keeps the background and height it was inflated with, so it can
 * return to them.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate

/**
 * One row of a widget list. [MyDynamicWidgetRecyclerAdapter] inflates [viewLayoutId] into a [DynamicViewHolder] and on
 * every bind calls [bindDefault] (the common row properties), then [bind], then [bindItemTouchHelper].
 */
abstract class MyDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder>(val id: Long, val idString: String) {

    /**
     * Must name a layout resource, because the adapter uses it as the view type and inflates it
     * directly.
     */
    abstract val viewLayoutId: Int

    /**
     * Runs after bindDefault, so it can override the common settings, as EditTextWidget does with
     * the row click.
     */
    abstract fun bind(holder: VH)

    /** The adapter that bound this widget last; [updateAdapter] re-binds the row there. */
    var boundAdapter: MyDynamicWidgetRecyclerAdapter? = null

    /** Click on the whole row; a widget may hand it to one of its views instead. */
    @set:JvmName("setOnClickListenerValue")
    var onClickListener: View.OnClickListener? = null

    /**
     * The property's setter carries the JVM name setOnClickListenerValue because it and this
     * function would otherwise share the JVM signature setOnClickListener(View.OnClickListener).
     */
    fun setOnClickListener(listener: View.OnClickListener?) {
        onClickListener = listener
    }

    var accessibilityClickText: String? = null
    var accessibilityContentDescription: String? = null
    var accessibilityIsHeader = false
    /** Counted as an item of the list by the screen reader (see EtAccessibilityLinearLayoutManager). */
    var accessibilityListCountable = true

    var paddingLeftPx = Defaults.paddingLeft
    var paddingTopPx = Defaults.paddingTop
    var paddingRightPx = Defaults.paddingRight
    var paddingBottomPx = Defaults.paddingBottom
    var marginLeftPx = 0
    var marginRightPx = 0

    @ColorRes
    var bgColorRes: Int? = null

    /** A row with a weight shares the height that the list leaves free with the other weighted rows. */
    var weight: Int? = null

    /** Content hash for the diff updates; null means the row is always re-bound. */
    open fun getHash(): String? = null

    fun updateAdapter() {
        boundAdapter?.updateWidget(this)
    }

    open fun bindDefault(holder: VH) {
        val view = holder.itemView
        view.visibility = View.VISIBLE
        view.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx)
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.leftMargin = marginLeftPx
            it.rightMargin = marginRightPx
        }
        // Weighted rows get their height after layout; the others go back to the height they were
        // inflated with.
        if (weight != null) holder.applyWeight(this) else holder.restoreHeight()
        val bg = bgColorRes
        if (bg != null) view.setBackgroundColor(view.context.getETColor(bg)) else view.background = holder.originalBackground
        view.setOnClickListener(onClickListener)
        // Needed because setOnClickListener(null) leaves on the clickable flag that an earlier
        // listener turned on in this recycled view.
        if (onClickListener == null) view.isClickable = false
        view.contentDescription = accessibilityContentDescription
        ViewCompat.setAccessibilityDelegate(view, EtAccessibilityDelegate(this))
        ViewCompat.setAccessibilityHeading(view, accessibilityIsHeader)
    }

    open fun bindItemTouchHelper(holder: VH, touchHelper: ItemTouchHelper?) {
        // Drag is off by default; widgets that support it override this method and use
        // touchHelper.
        holder.dragAndDrop = false
    }

    /** Gives [views] the click label and the content description of this widget for the screen reader. */
    fun handleClickAccessibility(views: Array<View>) {
        views.forEach {
            ViewCompat.setAccessibilityDelegate(it, EtAccessibilityDelegate(this))
            accessibilityContentDescription?.let { d -> it.contentDescription = d }
        }
    }

    open class DynamicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var dragAndDrop = false
        /**
         * Captured when the holder is created, before any widget paints a colour over it.
         */
        internal val originalBackground: Drawable? = itemView.background
        private val originalHeight = itemView.layoutParams?.height

        internal fun restoreHeight() {
            val lp = itemView.layoutParams ?: return
            // Skipped when the height already matches, since assigning layoutParams requests a new
            // layout.
            if (originalHeight != null && lp.height != originalHeight) {
                lp.height = originalHeight
                itemView.layoutParams = lp
            }
        }

        internal fun applyWeight(widget: MyDynamicWidget<*>) {
            // Posted so the list and its children are measured first. If the row is no longer
            // inside a RecyclerView by then, nothing changes.
            itemView.post {
                val parent = itemView.parent as? RecyclerView ?: return@post
                val adapter = parent.adapter as? MyDynamicWidgetRecyclerAdapter ?: return@post
                // The free height is the list's height less the rows without weight, split by the weights
                var fixed = 0
                // Only attached children count as fixed, while total sums the weights of the whole
                // model. Example: a list of 1000 px with no padding, fixed rows of 100 and 200 px
                // on screen, and weights 1 and 3. Free space is then 700, so the weighted rows get
                // 175 and 525 px.
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    val pos = parent.getChildAdapterPosition(child)
                    if (pos >= 0 && pos < adapter.model.size && adapter.model[pos].weight == null) fixed += child.height
                }
                val total = adapter.model.sumOf { it.weight ?: 0 }
                if (total <= 0) return@post
                val free = parent.height - parent.paddingTop - parent.paddingBottom - fixed
                // Integer division rounds down. With negative free space the view's minimum height
                // wins, and a result of 0 leaves the height unchanged.
                val height = maxOf(free * (widget.weight ?: 0) / total, itemView.minimumHeight)
                val lp = itemView.layoutParams
                if (height > 0 && lp.height != height) {
                    lp.height = height
                    itemView.layoutParams = lp
                }
            }
        }
    }
}
