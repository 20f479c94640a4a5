/*
 * Click listener that opens an email composer for an attribute's value on a detail screen. The
 * intent goes through the widget model's startSafe helper, with the detail fragment as host. It
 * works like the contact email listener but reads an Attribute instead of a Contact; the other
 * constructor values are public properties.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class EmailClick(val attribute: Attribute,
                                  val model: MyDynamicWidgetListModel,
                                  val fragment: DetailFragment,
                                  val item: ItemFull,
                                  val mainImage:Triple<Long, String, String?>?,
                                  val poiItems:List<ItemFull>?) : View.OnClickListener {
    override fun onClick(view: android.view.View) {
        // Unlike the phone listener, this passes attribute.value with no null assertion, so
        // sendEmail receives whatever value it holds.
        model.startSafe(fragment, IntentUtils.sendEmail(attribute.value))
    }
}
