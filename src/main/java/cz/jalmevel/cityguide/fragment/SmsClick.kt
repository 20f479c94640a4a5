/*
 * A click handler on the detail screen that opens the messaging app with a prepared text and
 * number from an SMS attribute. It takes the same constructor arguments as the other attribute
 * click handlers, such as WwwClick.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class SmsClick(
    private val sms: SMSInfo,
    private val attribute: Attribute,
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    item: ItemFull,
    mainImage: Triple<Long, String, String?>?,
    poiItems: List<ItemFull>?
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // A null text or phone becomes an empty string, so the SMS intent is still started. The
        // values are the ones captured at construction.
        fragment.startActivity(IntentUtils.sendSms(sms.text ?: "", sms.phone ?: ""))
    }
}
