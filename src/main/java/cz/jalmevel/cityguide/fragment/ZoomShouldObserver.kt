package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.Item

internal class ZoomShouldObserver(
    private val fragment: SectionMapFragment
) : Observer<HashMap<String, List<Item>>> {
    /**
     * Zooms only when some section is flagged and markers arrived; otherwise only redraws symbol
     * sources.
     */
    override fun onChanged(data: HashMap<String, List<Item>>?) {
        // icons data were updated
        val shouldZoom = fragment.mapViewModelNew.shouldZoomMap!!.values.firstOrNull { item -> item }

        // if there are at least one item true, it means we need zoom to all (bool) parameters
        // of all of these items inside. If all of them are false, it means there is no need
        // to zoom not in map, not in markers
        if (shouldZoom != null && data?.isNotEmpty() == true) {

            // run map logic
            fragment.logic()

            // we already zoomed in map to all markers, set all items to `false` = no zoom in next update of marker flow
            fragment.mapViewModelNew.shouldZoomMap?.forEach {
                // Flags reset after zooming so later marker updates do not zoom again.
                fragment.mapViewModelNew.shouldZoomMap?.put(it.key, false)
            }
        } else {
            // no zoom needed, only refresh symbols
            fragment.refreshSymbolSources(
                true
            )
        }
    }
}
