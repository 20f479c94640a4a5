/*
 * Reports the RecyclerView to accessibility services as a one-column list whose size and item
 * positions count only model entries flagged accessibilityListCountable. Both overrides read the
 * adapter on each call. They add nothing unless the adapter is a MyDynamicWidgetRecyclerAdapter
 * and accessibilityIsList is true. The per-item index uses the same countable filter as the row
 * count in the collection info.
 */
package cz.jalmevel.et_kutils.widgetBase.accessibility

import android.content.Context
import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter

/**
 * Custom Linear layout manager to improve accessibility.
 *
 * @param ctx context
 * @param recyclerView the ui component for which to use this manager
 * @param accessibilityIsList initialize recycler as list. Info about list, list items will be announced.
 */
class EtAccessibilityLinearLayoutManager(
    ctx: Context?,
    val recyclerView: RecyclerView,
    val accessibilityIsList: Boolean = true
) : LinearLayoutManager(ctx) {

    override fun onInitializeAccessibilityNodeInfo(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        info: AccessibilityNodeInfoCompat
    ) {
        super.onInitializeAccessibilityNodeInfo(recycler, state, info)
        // When not treated as a list, only the default collection info is set.
        if (!accessibilityIsList) return

        (recyclerView.adapter as? MyDynamicWidgetRecyclerAdapter)?.let { ad ->
            val columnCount = 1
            // Uncountable entries are left out, so one uncountable entry followed by three
            // countable ones gives rowCount 3.
            val rowCount = ad.model.count { it.accessibilityListCountable }

            info.setCollectionInfo(
                AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(
                    rowCount,
                    columnCount,
                    true,
                    AccessibilityNodeInfoCompat.CollectionInfoCompat.SELECTION_MODE_NONE
                ))
        }
    }

    override fun onInitializeAccessibilityNodeInfoForItem(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        // Without list mode no collection item info is set at all, not even the superclass
        // default, because super is not called here.
        if (!accessibilityIsList) return
        (recyclerView.adapter as? MyDynamicWidgetRecyclerAdapter)?.let { ad ->
            ad.model[getPosition(host)].let { item ->
                fun accessibilityIndex(): Int {
                    var i = 0
                    ad.model.forEach {
                        if (it == item) return i
                        if (it.accessibilityListCountable) i++
                    }

                    throw IllegalStateException("Not possible to be here. Widget must be in adapter.")
                }

                // Uncountable entries get no item info, so they are not announced as list
                // positions.
                if (item.accessibilityListCountable) {
                    // The index goes to the row or the column depending on scroll direction, and
                    // the other axis stays 0.
                    val rowIndex = if (canScrollVertically()) accessibilityIndex() else 0
                    val rowSpan = 1
                    val columnIndex = if (canScrollHorizontally()) accessibilityIndex() else 0
                    val columnSpan = 1
                    info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
                        rowIndex, rowSpan,
                        columnIndex, columnSpan, // Index and Span Size for Non Linear Grids
                        item.accessibilityIsHeader, false
                    ))
                }
            }
        }
    }
}
