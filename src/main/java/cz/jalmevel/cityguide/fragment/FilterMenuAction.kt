/*
 * The map toolbar's filter action opens at most one filter dialog on the map fragment's child
 * fragment manager.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Option

/** The map's filter button: opens the map filter dialog over the map (it reads the options from the map's view model). */
internal class FilterMenuAction(
    private val observer: MenuItemsObserver,
    private val data: HashMap<Option, Boolean>
) : () -> Unit {
    override fun invoke() {
        val fragmentManager = observer.fragment.childFragmentManager
        // If a dialog is already under the tag, the tap does nothing, so repeated taps never stack
        // dialogs.
        if (fragmentManager.findFragmentByTag(SectionMapFragment.FILTER_DIALOG_TAG) != null) return
        SectionMapFilterDialogFragment().show(fragmentManager, SectionMapFragment.FILTER_DIALOG_TAG)
    }
}
