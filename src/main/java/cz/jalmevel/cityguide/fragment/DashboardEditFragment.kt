/*
 * Reuses the dashboard screen so the user can reorder section tiles by dragging. A
 * DragCallback-driven ItemTouchHelper is attached to the recycler view and handed to a new
 * adapter. Each move swaps entries in the adapter model live, and the end of a drag writes the
 * whole order to CityguidePrefs as guid to position. The toolbar shows the edit title with a back
 * arrow, and the bottom navigation is hidden.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import java.util.Collections

/** The dashboard's tiles to reorder: a long press drags a tile, and the order is stored when it is dropped. */
class DashboardEditFragment : DashboardFragment() {

    companion object {
        fun newInstance() = DashboardEditFragment()
    }

    val dragCallback = DragCallback()

    /**
     * Needs a recycler view; without one, neither the helper nor the new adapter is set up.
     */
    override fun addToInitAdditional(w: BaseWidgetProvider2) {
        w.recyclerView?.let { ItemTouchHelper(dragCallback).apply { attachToRecyclerView(it) } }
            ?.let { helper -> w.adapter = w.createAdapter().apply { itemTouchHelper = helper } }
    }

    /** No new-item bubbles here. */
    override fun additionalFunToShowData(sections: List<SectionBrief>) {
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(0, getString(R.string.edit_dashboard_title), true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    /** Moves the tiles while they are dragged; the drop stores the order (section guid → position). */
    inner class DragCallback : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
    ) {
        /**
         * With long-press drag off, a drag starts only when something calls startDrag on the
         * helper, which is why the adapter is given it.
         */
        override fun isLongPressDragEnabled() = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val adapter = w.adapter ?: return false
            Collections.swap(adapter.model, viewHolder.adapterPosition, target.adapterPosition)
            // Each call swaps just the two entries, so a tile dragged from 0 to 2 passes through
            // two swaps, 0↔1 and then 1↔2.
            adapter.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Built from the model after the drop. Tiles with guids 7 and 3, in that order, give
            // {7=0, 3=1}; widgets that aren't dashboard tiles are skipped.
            val order = HashMap<Int, Int>()
            w.adapter?.model?.forEachIndexed { position, widget ->
                (widget as? BasicDashboardWidget)?.let { order[it.section.guid.toInt()] = position }
            }
            CityguidePrefs.saveDashboardMap(order)
        }
    }
}
