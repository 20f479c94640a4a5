/*
 * Turns a click on an MPLA value in an item's detail into one of two screens. With a stored card
 * it opens the price list for that value; without one it opens the profile screen.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class MplaClick(val value: String,
                             val model: MyDynamicWidgetListModel,
                             val fragment: DetailFragment,
                             val item: ItemFull?,
                             val mainImage:Triple<Long, String, String?>?,
                             val poiItems:List<ItemFull>?): View.OnClickListener {
    override fun onClick(view: View) {
        // Without a stored MPLA card, the user goes to the profile screen and sees a dialog
        // instead of the price list.
        if (CityguidePrefs.mplaCard == null) {
            // Navigation comes before the dialog. A null navigator skips it, while the dialog
            // still shows.
            fragment.navigator?.navigate(ProfileFragmentEmailNotVerified())
            // The dialog needs the fragment's context. With none, only the navigation happens.
            fragment.context?.showOkDialog("Připojit MPLA účet", "Je potřeba se přihlásit a přidat MPLA platební prostředek")
        } else {
            // A null item gives an empty title, and value is passed through unchanged.
            fragment.navigator?.navigate(MplaPriceListFragment.newInstance(value, item?.title ?: ""))
        }
    }
}
