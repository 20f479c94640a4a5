/*
 * Click listener on a date of a detail screen. It asks CityguideDateUtils for an add-to-calendar
 * intent for the item and that date, and starts it from the detail fragment. The model, main image
 * and POI list are kept as public properties, but the click does not read them.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class DateClick(val date: Date,
                               val model: MyDynamicWidgetListModel,
                               val fragment: DetailFragment,
                               val item: ItemFull,
                               val mainImage:Triple<Long, String, String?>?,
                               val poiItems:List<ItemFull>?): View.OnClickListener {
    override fun onClick(view: View) {

        // addToCalIntent may return null, in which case the click does nothing. Otherwise the
        // intent is started from the fragment.
        CityguideDateUtils.addToCalIntent(item, date) ?.let {
            fragment.startActivity(it)
        }

    }
}
