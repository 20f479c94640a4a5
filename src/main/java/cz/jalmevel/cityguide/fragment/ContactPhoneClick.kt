/*
 * Click listener that dials a contact's phone number from a detail screen. It builds the dial
 * intent from the contact's value and starts it through the widget model, with the detail fragment
 * as host; the other values are held as public properties.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class ContactPhoneClick(val contact: Contact,
                                val model: MyDynamicWidgetListModel,
                                val fragment: DetailFragment,
                                val item: ItemFull,
                                val mainImage:Triple<Long, String, String?>?,
                                val poiItems:List<ItemFull>?) : View.OnClickListener {
    override fun onClick(view: View) {
        // contact.value must be non-null here, or the click throws before any intent is built.
        // startSafe launches the dial intent via the fragment.
        model.startSafe(fragment, IntentUtils.callPhoneNumber(contact.value!!))
    }
}
