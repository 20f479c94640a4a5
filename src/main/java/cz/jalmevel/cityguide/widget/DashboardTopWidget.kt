/*
 * Binds the top dashboard row from four fields the caller sets. They are the row height, a click
 * listener and top inset for the settings image, and an optional image resource, and bind reads
 * all of them on every call.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_top_dashboard.view.*

class DashboardTopWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {
    @LayoutRes
    override val viewLayoutId = R.layout.widget_top_dashboard

    var imageRes: Int? = null
    var topInset = 0
    // Defaults to WRAP_CONTENT, so the row sizes to its content unless a pixel height is set.
    var heightPx = ViewGroup.LayoutParams.WRAP_CONTENT
    var onClick: View.OnClickListener? = null

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            // This is a hard cast, so the item view must sit in a RecyclerView; reassigning the
            // params makes the new height take effect.
            layoutParams = (layoutParams as RecyclerView.LayoutParams).apply {
                height = heightPx
            }

            imgSettings.setOnClickListener(onClick)
            (imgSettings.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.topMargin = topInset
                // Reassigned so the changed top margin is applied; if the params carry no margins,
                // the image keeps its position.
                imgSettings.layoutParams = lp
            }
            imageRes?.let { res -> imageAppCOmpactImageView.setImageResource(res) }
        }
    }

}
