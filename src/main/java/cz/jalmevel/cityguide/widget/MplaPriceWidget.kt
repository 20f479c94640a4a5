/*
 * Binds one price offer as a time range and a price, using empty text for any missing part.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MplaPriceItem
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** One MPLA parking offer: its time, e.g. "10:00 – 12:00", and its price, e.g. "80 CZK"; a tap chooses it. */
class MplaPriceWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_mpla_price

    var priceListItem: MplaPriceItem? = null

    /**
     * The item's string form is used as the widget's hash.
     */
    override fun getHash() = priceListItem.toString()

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.timeTextView).text =
            "${priceListItem?.from?.toString(FormatterUtils.FMT_HH_MM) ?: ""} – ${priceListItem?.to?.toString(FormatterUtils.FMT_HH_MM) ?: ""}"
        // For example, price 80 and currency "CZK" give "80 CZK"; if both are missing, only the
        // space remains.
        view.findViewById<TextView>(R.id.priceTextView).text = "${priceListItem?.price ?: ""} ${priceListItem?.currency ?: ""}"
    }
}
