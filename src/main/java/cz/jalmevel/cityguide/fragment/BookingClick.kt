/*
 * Click listener for a detail screen's booking control. A click reads the navigator from the
 * fragment at that moment and passes the item to its bookings route.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class BookingClick(
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    mainImage: Triple<Long, String, String?>?,
    poiItems: List<ItemFull>?
) : View.OnClickListener {
    /**
     * Opens the bookings screen for this item, and a click while the navigator is null does
     * nothing.
     */
    override fun onClick(view: View?) {
        fragment.navigator?.navigateToBookings(item)
    }
}
