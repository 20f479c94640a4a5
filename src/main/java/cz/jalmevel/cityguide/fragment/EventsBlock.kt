/*
 * Appends an upcoming-events block to a detail screen's widget model. It is a suspend function
 * type invoked with a coroutine scope. load reads the events section from the local database,
 * keeps the events at the item's exact coordinates, and resolves them into list widgets with the
 * fragment's navigator.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlinx.coroutines.CoroutineScope

internal class EventsBlock(
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Triple<Long, String, String?>?,
    private val poiItems: List<ItemFull>?
) : suspend (CoroutineScope) -> Unit {
    /**
     * load does no dispatcher switching, so the database read runs wherever the caller invokes
     * this.
     */
    override suspend fun invoke(scope: CoroutineScope) = load()


    // Adds the events held at the same coordinates as the item
    fun load() {
        // Events are matched by exact coordinate equality. The separator and header are added even
        // when no event matches, while a missing section or item list adds nothing.
        App.database.sectionDao().loadFullByUrl("cityguide://events")?.items?.filter { it.latitude == item.latitude && it.longitude == item.longitude }?.let { items ->

            val list = items.map { ListItem(it, null) }
            // The separator goes before the header to split the block from the widgets above it.
            model.add(W.detailHeaderSeparatorWidget())

            model.add(W.detailHeaderWidget("Blíží se akce"))
            // A null result from the resolver leaves only the separator and header.
            ListItemResolver.resolve(list, fragment.navigator)?.let { model.addAll(it) }
        }
    }

}
