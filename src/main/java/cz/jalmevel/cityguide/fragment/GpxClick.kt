/*
 * Click listener on a detail screen's route. It opens the fragment's map with the route's path
 * value, a title and the item's child POIs.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class GpxClick(
    private val path: StringPath,
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    mainImage: Triple<Long, String, String?>?,
    private val poiItems: List<ItemFull>?
) : View.OnClickListener {
    /**
     * The POIs are copied into an ArrayList, and a null list is passed as null.
     */
    override fun onClick(view: View?) {
        val name = item.title ?: appContext.getString(R.string.route)
        // The title falls back to the route string. The child POIs go along with the route.
        fragment.showMap(name, path.value, poiItems?.let { ArrayList(it) })
    }
}
