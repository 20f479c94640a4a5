/*
 * Binds a POI row. The icon is built from a URL when one is set, and the title comes from
 * titleText.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** Row of a child POI on an item detail: icon (an image url or a tinted icon) and title. */
class ListItemWidgetPoi : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_listitem_poi
    var titleText: String = ""
    var iconUrl: String? = null
    var icon: Icon? = null
    /**
     * Used only with iconUrl; a ready Icon in icon keeps its own tint.
     */
    var iconTintColor: Int? = null

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.poiTitleTextView).text = titleText
        // iconUrl wins over icon; if neither is set, a null drawable clears the image.
        holder.itemView.findViewById<AppCompatImageView>(R.id.poiIconImageView).setImageDrawable((iconUrl?.let { Icon(it, iconTintColor) } ?: icon)?.drawable)
    }
}
