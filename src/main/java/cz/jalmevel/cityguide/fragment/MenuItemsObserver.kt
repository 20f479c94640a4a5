package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable

/**
 * Observes filters and rebuilds the menu with filter and refresh buttons.
 */
internal class MenuItemsObserver(
    internal val fragment: SectionMapFragment
) : Observer<HashMap<Option, Boolean>> {
    /**
     * Clears and rebuilds the menu on every change. Null or empty data gives no filter button. A
     * missing context or icon returns before clearing, so the old items stay.
     */
    override fun onChanged(data: HashMap<Option, Boolean>?) {
        // app context is needed for resources
        val localContext = getAppContext() ?: return

        // get icon
        val icon = getETDrawable(
            localContext,
            R.drawable.filter_outline,
            getETColor(localContext, R.color.black)
        ) ?: return

        // clear menu, because we are easily making list of the same items
        fragment.clearMenu()

        // We need to build menu everytime, because it can be assembled from different data.
        // On every change separately it can be rebuilt in separated methods.
        // But there will be worse readibility.
        if (data?.isNotEmpty() == true) {
            // Filter items button
            fragment.createMenuItem(
                localContext.getString(R.string.filter),
                icon,
                null,
                FilterMenuAction(this, data)
            )
        }

        // create menu item to refresh map, but there must be drawable to show icon at this point
        if (fragment.animator.refreshDrawable != null)
            // A missing argument reads as false, so the refresh button appears only when asked for
            // and when the animator has a drawable.
            if (fragment.arguments?.getBoolean(SectionMapFragment.SHOW_REFRESH_BUTTON) == true) {
                // Refresh items button
                fragment.createMenuItem(
                    localContext.getString(R.string.refresh),
                    fragment.animator.refreshDrawable!!,
                    null,
                    RefreshButtonAction(this, data)
                )
            }
    }
}
