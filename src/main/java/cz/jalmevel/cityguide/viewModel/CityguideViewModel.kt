/*
 * Provides Room-backed LiveData for the dashboard, the navigation, the item screen and the map
 * filters. Most values come from one shared sections query or from guid LiveData that a screen
 * sets. Each switchMap starts a new query when its guid changes, so itemEager, itemPois and the
 * filter trees emit nothing until their guid is set.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.filters.FilterTreeSettings
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull

/** The data of the app's screens. */
class CityguideViewModel : ViewModel() {

    /**
     * One query feeds the three section lists, each filtered by its own flag, so a change in the
     * sections table updates all three.
     */
    private val sections: LiveData<List<SectionBrief>> = db.sectionDao().loadAllBriefs()

    /** The dashboard's tiles, in the content's order. */
    val sectionsDashboard: LiveData<List<SectionBrief>> = Transformations.map(sections) { list -> list.filter { it.dashboard } }

    /** The sections in the dashboard's toolbar. */
    val sectionsActionBar: LiveData<List<SectionBrief>?> = Transformations.map(sections) { list -> list.filter { it.actionBar } }

    /** The tabs of the bottom navigation. */
    val sectionsBottomNavigation: LiveData<List<SectionBrief>> =
        Transformations.map(sections) { list -> list.filter { it.bottomNavigation } }

    /** The app's own toolbar controls (those of no section). */
    val controlsRootActionBar: LiveData<List<ControlFull>> = Transformations.map(db.controlDao().loadRootControls()) { list ->
        list.filter { it.type == ControlType.ACTION_BAR_ICON.value }
    }

    /** New items per section guid, for the dashboard's bubbles. */
    var newCountMap: HashMap<Long, Int>? = null

    /** The guid of the item that the screen shows. */
    val itemGuid = MutableLiveData<Long>()

    /** The item of [itemGuid], with its attributes, dates and contacts. */
    val itemEager: LiveData<ItemFull?> = Transformations.switchMap(itemGuid) { db.itemDao().loadFullByGuid(it) }

    /** The guids (as text) of the item's points of interest. */
    val itemPoisGuids = MutableLiveData<List<String>>()

    /** The items of [itemPoisGuids]. */
    val itemPois: LiveData<List<ItemFull>> =
        Transformations.switchMap(itemPoisGuids) { guids -> db.itemDao().loadByGuids(guids.mapNotNull { it.toLongOrNull() }) }

    /** The map section whose layer and style filters the filter dialog shows; the map screen sets it. */
    val mapSectionGuid = MutableLiveData<Long>()
    /**
     * The single guid is wrapped in a list so the multi-section query can be reused. Both filter
     * trees are built from its result.
     */
    private val mapSections: LiveData<List<SectionFull>> =
        Transformations.switchMap(mapSectionGuid) { db.sectionDao().loadFullByGuids(listOf(it)) }

    /**
     * Every emission of mapSections builds a new tree LiveData, so the trees follow changes to the
     * section's stored controls.
     */
    val layerFilterTree: LiveData<FilterTree?> = Transformations.switchMap(mapSections) {
        FilterTree.asLiveData(it, ControlType.MAPBOX_LAYER_FILTER, FilterTreeSettings.mapboxLayer)
    }
    val styleFilterTree: LiveData<FilterTree?> = Transformations.switchMap(mapSections) {
        FilterTree.asLiveData(it, ControlType.MAPBOX_STYLE_CHANGE, FilterTreeSettings.mapboxStyle)
    }

    /** What the booking form holds. */
    val booking = Booking()
}
