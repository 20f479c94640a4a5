package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailSmsClickListener(
    private val sms: SMSInfo,
    private val attribute: Attribute,
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    item: ItemFull,
    mainImage: Ref.ObjectRef<Bitmap?>,
    poiItems: MutableList<org.osmdroid.bonuspack.location.POI>?
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // A null text or phone becomes an empty string, so the SMS intent is still started. The
        // values are the ones captured at construction.
        fragment.startActivity(IntentUtils.sendSms(sms.text ?: "", sms.phone ?: ""))
    }
}
