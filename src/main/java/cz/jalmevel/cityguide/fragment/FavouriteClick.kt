/*
 * Toggles the item's guid in the stored favourites and updates the detail's toolbar item to match.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs

/** The heart in the toolbar: adds the item to the favourites or removes it, and swaps the icon and its description. */
class FavouriteClick(val guid: Long, val favOnIcon: Drawable, val favOffIcon: Drawable, val fragment: DetailFragment) : () -> Unit {
    override fun invoke() {
        // True means the guid is being added. The whole set is reassigned rather than changed in
        // place.
        val favourite = !CityguidePrefs.favoriteItems.contains(guid)
        CityguidePrefs.favoriteItems = if (favourite) CityguidePrefs.favoriteItems + guid else CityguidePrefs.favoriteItems - guid
        // After an add, the icon shows favOffIcon and the description offers removal; after a
        // removal, the icon shows favOnIcon.
        fragment.favItem?.icon = if (favourite) favOffIcon else favOnIcon
        fragment.favItem?.contentDescription = fragment.getString(if (favourite) R.string.access_favourites_remove else R.string.access_favourites_add)
    }
}
