/*
 * Data flows one way: sectionGuid or givenItems feed items and filterOptions. filterOptions and
 * NewFilterPrefs.changes rebuild filters, and items and filters together rebuild markers. Setting
 * givenItems replaces the items and clears the options, and a later emission of the section query
 * overwrites both again. gpxPath and loadParkingData work separately, on background threads.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.mapbox.mapboxsdk.camera.CameraPosition
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.et_kutils.appContext
import org.json.JSONArray
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/**
 * The map screen's data: the items of the section [sectionGuid] (or the [givenItems]), the marker filter's options
 * ([filters], from the section's FILTER control, each on or off as NewFilterPrefs keeps it), the shown markers by
 * section ([markers]), the GPX track ([trackPath]) and the parking data ([parkingSpots]).
 */
class MapViewModelNew : ViewModel() {

    val sectionGuid = MutableLiveData<Long>()
    val givenItems = MutableLiveData<List<ItemFull>>()
    val gpxPath = MutableLiveData<String>()

    private val sections = Transformations.switchMap(sectionGuid) { db.sectionDao().loadFullByGuids(listOf(it)) }

    val items: LiveData<List<ItemFull>> = MediatorLiveData<List<ItemFull>>().apply {
        addSource(sections) { list -> value = list.flatMap { it.items } }
        addSource(givenItems) { value = it }
    }

    /** The values of the section's FILTER control that have no options below them; none for given items. */
    private val filterOptions = MediatorLiveData<List<Option>>().apply {
        // Only leaf options count. For example, options A and B with B.optionParent equal to A's
        // guid give only B.
        addSource(sections) { list ->
            value = list.flatMap { it.controls }.filter { it.type == ControlType.FILTER.value }
                .flatMap { control -> control.options.filter { option -> control.options.none { it.optionParent == option.guid } } }
        }
        // With no options the filter map is empty, and isShown then returns true, so every given
        // item with coordinates gets a marker.
        addSource(givenItems) { value = emptyList() }
    }

    var filters: LiveData<HashMap<Option, Boolean>>? = MediatorLiveData<HashMap<Option, Boolean>>().apply {
        val update = Observer<Any?> {
            // Choices are looked up per section, under -1 when no section is set, and an option
            // without a value is looked up under the empty string. A change to any section's
            // choices rebuilds this map.
            val prefs = NewFilterPrefs(sectionGuid.value ?: -1)
            // Nothing is emitted until filterOptions has a value.
            filterOptions.value?.let { options -> value = HashMap(options.associateWith { prefs.isChecked(it.value.orEmpty()) }) }
        }
        addSource(filterOptions, update)
        addSource(NewFilterPrefs.changes, update)
    }

    /** Whether the map still has to zoom to the markers of a section (by the markers' key); set when a key first shows. */
    var shouldZoomMap: HashMap<String, Boolean>? = HashMap()

    /** The items with coordinates that the filter shows, by their section's guid. */
    val markers: LiveData<HashMap<String, List<Item>>> = MediatorLiveData<HashMap<String, List<Item>>>().apply {
        val update = Observer<Any?> {
            // Markers are built only after both items and filters have a value.
            val list = items.value ?: return@Observer
            val filter = filters?.value ?: return@Observer
            // Items without both coordinates never get a marker, and groups are keyed by the
            // section guid as text. A key seen for the first time is added to shouldZoomMap as
            // true, and existing entries keep their value.
            value = HashMap<String, List<Item>>(list.filter { it.latitude != null && it.longitude != null && isShown(it, filter) }
                .groupBy { it.section.toString() })
                .also { groups -> groups.keys.forEach { shouldZoomMap?.putIfAbsent(it, true) } }
        }
        addSource(items, update)
        // Only the filters LiveData present at construction is observed here.
        filters?.let { addSource(it, update) }
    }

    /** The GPX track as a local file (an http(s) path is downloaded first); null when it can't be had. */
    val trackPath: LiveData<String> = Transformations.switchMap(gpxPath) { path ->
        MutableLiveData<String>().also { live ->
            if (!path.startsWith("http://") && !path.startsWith("https://")) live.value = path
            else thread { live.postValue(download(path)) }
        }
    }

    /** The track that the map last zoomed to. */
    var zoomedTrack: String? = null

    /** The camera of the map when its view was last destroyed. */
    var camera: CameraPosition? = null

    /** "free/total" spots by item guid, from the parking data. */
    val parkingSpots = MutableLiveData<Map<Long, String>>()

    /** Loads the parking data (a JSON array of `{"guid", "value": "free/total"}`) into [parkingSpots]; on failure they stay. */
    fun loadParkingData(url: String) = thread {
        // On a failed download or parse, the error is logged and the current spots are posted
        // again. postValue is used because this runs on a worker thread.
        val spots = try {
            JSONArray(URL(url).readText()).let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }.associate { it.getLong("guid") to it.getString("value") }
            }
        } catch (e: Exception) {
            Timber.e(e, "Parking data from $url")
            parkingSpots.value.orEmpty()
        }
        parkingSpots.postValue(spots)
    }

    /** Shown unless the item's tags match filter options and all of those are off. */
    private fun isShown(item: ItemFull, filter: Map<Option, Boolean>): Boolean {
        // Tags and option values are compared in lower case; for example, tag "WC" matches option
        // "wc". An item is shown when any matching option is on, or when no option matches.
        val tags = item.attributes.filter { it.type == AttributeType.TAG.value }.mapNotNull { it.value?.lowercase() }
        val matching = filter.filterKeys { it.value?.lowercase() in tags }
        return matching.isEmpty() || matching.containsValue(true)
    }

    private fun download(url: String): String? = try {
        // The file name comes from the url's hash code, so downloading the same url again
        // overwrites the same cache file.
        File(appContext.cacheDir, "track-${url.hashCode()}.gpx").apply { writeBytes(URL(url).readBytes()) }.path
    } catch (e: IOException) {
        Timber.e(e, "GPX track from $url")
        null
    }
}
