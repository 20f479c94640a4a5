/*
 * Click listener that opens a contact's web address in a Chrome custom tab from a detail screen.
 * The tab is tinted with the detail fragment's section color and launched from the fragment's
 * activity. It takes the same six constructor values as the other contact listeners.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class ContactWwwClick(val contact: Contact,
                              val model: MyDynamicWidgetListModel,
                              val fragment: DetailFragment,
                              val item: ItemFull,
                              val mainImage: Triple<Long, String, String?>?,
                              val poiItems: List<ItemFull>?) : View.OnClickListener {
    override fun onClick(view: View) {
        // contact.value must be non-null, or the click throws. requireActivity throws if the
        // fragment is detached. The tab uses the section color.
        ChromeTabUtils.launch(contact.value!!, fragment.sectionColor, fragment.requireActivity())
    }
}
