/*
 * Abstract base holding state shared by dashboard tiles: icon, background bitmap, bubble count,
 * column count, computed width and section. It also makes each tile draggable on long press.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import androidx.recyclerview.widget.ItemTouchHelper
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

abstract class BasicDashboardWidget: MyNoIdDynamicWidget<DynamicViewHolder> () {
	var icon: Icon = Icon()
	var backgroundBitmap: Bitmap? = null
	var bubbleCount: Int? = null
	var columns = 2 // Number of columns. Default is 2
	var computedWidth: Float = -1f
	var section: SectionBrief = SectionBrief()

	override fun bindItemTouchHelper(holder: DynamicViewHolder, touchHelper: ItemTouchHelper?) {
		super.bindItemTouchHelper(holder, touchHelper)
		holder.dragAndDrop = true
		// Long press starts dragging the item
		holder.itemView.setOnLongClickListener {
			// With a null touchHelper the long press starts no drag, but it is still consumed by
			// returning true.
			touchHelper?.startDrag(holder)
			true
		}
	}


}
