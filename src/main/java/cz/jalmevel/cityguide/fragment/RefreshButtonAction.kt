/*
 * Asks the map fragment held by the observer to reload its parking data each time the button's
 * action runs.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Option

/** The map's refresh button: reloads the parking data. */
internal class RefreshButtonAction(
    private val observer: MenuItemsObserver,
    private val data: HashMap<Option, Boolean>?
) : () -> Unit {
    override fun invoke() {
        observer.fragment.refreshParkingData()
    }
}
