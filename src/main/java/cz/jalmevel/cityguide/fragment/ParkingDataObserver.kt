/*
 * Refreshes parking data on the section map whenever item data changes, but only when the
 * fragment's arguments carry a parking URL.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.Item

internal class ParkingDataObserver(
    private val fragment: SectionMapFragment
) : Observer<List<Item>> {
    override fun onChanged(t: List<Item>?) {
        if (fragment.arguments != null
            && fragment.arguments!!.getString(SectionMapFragment.PARKING_URL) != null
        )
            fragment.refreshParkingData()
    }
}
