/*
 * Hosts a vertical list of chip rows for a FilterTree. update stores the tree and, if a holder is
 * already bound, rebinds it so that a fresh ChipRowAdapter reads the current filters. bind needs
 * update to have been called first, because filterTree is lateinit.
 */
package cz.jalmevel.cityguide.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class ChipsWidget : MyNoIdDynamicWidget<DynamicViewHolder> () {
    override val viewLayoutId = R.layout.widget_chips

    private lateinit var filterTree: FilterTree
	private var lastHolder: DynamicViewHolder? = null

	fun update(filterTree: FilterTree) {
		this.filterTree = filterTree
		lastHolder?.let {
			bind(it)
		}

	}

    override fun bind(holder: DynamicViewHolder) {
		// Kept so that later update calls can rebind the same holder.
		lastHolder = holder
		holder.itemView.findViewById<RecyclerView>(R.id.rvChipGroups).apply {
			this.layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
			this.adapter = ChipRowAdapter(filterTree)
		}
	}
}
