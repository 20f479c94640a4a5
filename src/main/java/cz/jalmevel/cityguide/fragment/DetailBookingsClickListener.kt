package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailBookingsClickListener(
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    mainImage: Ref.ObjectRef<Bitmap?>,
    poiItems: MutableList<org.osmdroid.bonuspack.location.POI>?
) : View.OnClickListener {
    /**
     * Opens the bookings screen for this item, and a click while the navigator is null does
     * nothing.
     */
    override fun onClick(view: View?) {
        fragment.navigator?.navigateToBookings(item)
    }
}
