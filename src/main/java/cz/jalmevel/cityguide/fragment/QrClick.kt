/*
 * Turns a detail attribute that holds payment JSON into a QR code screen when its button is
 * clicked.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class QrClick(
    private val attribute: Attribute,
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    item: ItemFull,
    mainImage: Triple<Long, String, String?>?,
    poiItems: List<ItemFull>?
) : View.OnClickListener {
    /**
     * The attribute value is decoded as payment JSON on every click, even when no navigator is
     * present. The result is then shown as a QR code.
     */
    override fun onClick(view: View?) {
        val converter = TypeConvertors()
        val info: PaymentInfo = converter.paymentFromJson(attribute.value)
        // A null title makes QrCodeFragment show its generic payment title. A null navigator shows
        // nothing.
        fragment.navigator?.navigate(QrCodeFragment.newInstance(info, null))
    }
}
