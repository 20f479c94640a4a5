/*
 * Opens a point of interest's own detail from the detail that lists it.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class PoiClick(val item: ItemFull,
                              val model: MyDynamicWidgetListModel,
                              val fragment: DetailFragment,
                              val otherItem: ItemFull,
                              val mainImage: Triple<Long, String, String?>?,
                              val poiItems: List<ItemFull>?): View.OnClickListener {
    override fun onClick(view: View) {

        // Navigation is skipped while the fragment has no activity. It opens item, not otherItem,
        // and keeps this fragment's section color.
        if (fragment.activity != null) {
            // A null navigator skips the navigation as well, and nothing else happens on the
            // click.
            fragment.navigator?.navigateToDetail(item, sectionColor = fragment.sectionColor)
        }
    }
}
