package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.view.View
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailPaymentClickListener(
    private val attribute: Attribute,
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    item: ItemFull,
    mainImage: Ref.ObjectRef<Bitmap?>,
    poiItems: MutableList<org.osmdroid.bonuspack.location.POI>?
) : View.OnClickListener {
    /**
     * The attribute value is decoded as payment JSON on every click, even when no navigator is
     * present. The result is then shown as a QR code.
     */
    override fun onClick(view: View?) {
        val converter = TypeConvertors()
        val info: PaymentInfo = converter.paymentFromJson(attribute.value)
        fragment.navigator?.navigate(QrCodeFragment.newInstance(info, null))
    }
}
