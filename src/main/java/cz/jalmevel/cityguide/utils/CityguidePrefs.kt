/*
 * Typed access to one private SharedPreferences file, opened through appContext on each access.
 * Every setter writes with apply, so a change is visible in memory at once and saved to disk in
 * the background. Id sets are stored as string sets, the dashboard order as one key=value string,
 * and the events filters and the MPLA card as JSON through PreparatorJson.moshi. Updates such as
 * itemOpened and addNewEventsFilter read the whole stored value, change it and write it back.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.Types
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.preparator.PreparatorJson
import cz.jalmevel.et_kutils.appContext
import java.util.TreeMap

/** The app's stored preferences (one SharedPreferences file). */
object CityguidePrefs {

    /**
     * A getter rather than a stored field, so nothing is opened before appContext is ready;
     * Android hands back the same instance for the same name.
     */
    private val prefs: SharedPreferences
        get() = appContext.getSharedPreferences("cityguide_prefs", Context.MODE_PRIVATE)

    /**
     * Entries that aren't numbers are skipped, and a missing key gives an empty set.
     */
    private fun longSet(key: String): Set<Long> =
        prefs.getStringSet(key, null)?.mapNotNull { it.toLongOrNull() }?.toSet() ?: emptySet()

    /**
     * Each Long is stored as its decimal string, e.g. {12, 7} as {"12", "7"}.
     */
    private fun putLongSet(key: String, value: Set<Long>) =
        prefs.edit().putStringSet(key, value.map { it.toString() }.toSet()).apply()

    /** The saved configuration (`c`), as JSON. */
    var config: String?
        get() = prefs.getString("config", null)
        set(value) = prefs.edit().putString("config", value).apply()

    /** The onboarding was shown (or skipped) once. */
    var tutorialShown: Boolean
        get() = prefs.getBoolean("tutorialShown", false)
        set(value) = prefs.edit().putBoolean("tutorialShown", value).apply()

    /** Content addresses that the user added for the debug import. */
    val testXmlUrls: List<String>
        get() = prefs.getString("testXmlUrls", null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()

    /**
     * Appends to the newline-joined list without checking for duplicates, so adding the same URL
     * twice stores it twice; blank entries are dropped when read.
     */
    fun addTestXmlUrl(url: String) {
        prefs.edit().putString("testXmlUrls", (testXmlUrls + url).joinToString("\n")).apply()
    }

    // dashboard
    /** The dashboard's order chosen by the user: section guid → position. */
    fun loadDashboardMap(): Map<Int, Int> =
        prefs.getString("dashboardMap", null)?.split(',')?.mapNotNull { entry ->
            val parts = entry.split('=')
            // Malformed entries are dropped, e.g. "3=1,x=2,5" loads as {3=1}.
            val key = parts.getOrNull(0)?.toIntOrNull()
            val value = parts.getOrNull(1)?.toIntOrNull()
            if (key != null && value != null) key to value else null
        }?.toMap() ?: emptyMap()

    fun saveDashboardMap(map: Map<Int, Int>) {
        // Stored as guid=position pairs joined by commas, e.g. {3=1, 5=0} as "3=1,5=0". An empty
        // map stores an empty string, which loads back as an empty map.
        prefs.edit().putString("dashboardMap", map.entries.joinToString(",") { "${it.key}=${it.value}" }).apply()
    }

    // detail
    /** Guids of the user's favourite items. */
    var favoriteItems: Set<Long>
        get() = longSet("favoriteItems")
        set(value) = putLongSet("favoriteItems", value)

    /** Guids of the items that the user has opened. */
    val openedItems: Set<Long>
        get() = longSet("openedItems")

    /**
     * Adds the guid to the stored set; opening an item that was already opened writes the same set
     * again.
     */
    fun itemOpened(guid: Long) = putLongSet("openedItems", openedItems + guid)

    // events
    private val filtersType = Types.newParameterizedType(Map::class.java, String::class.java,
        Types.newParameterizedType(List::class.java, String::class.java))

    /** The saved events filters: query → the values it selects. */
    fun getNewEventsFilter(): TreeMap<String, Set<String>>? {
        // A missing value gives null, not an empty map, so callers can tell "never saved" apart
        // from "saved empty".
        val json = prefs.getString("newEventsFilter", null) ?: return null
        // A value that isn't valid JSON of this shape is treated like a missing one.
        val map = runCatching { PreparatorJson.moshi.adapter<Map<String, List<String>>>(filtersType).fromJson(json) }.getOrNull()
            ?: return null
        // The lists become sets, and the TreeMap orders the queries by natural string order.
        return TreeMap(map.mapValues { it.value.toSet() })
    }

    private fun saveNewEventsFilter(map: Map<String, Set<String>>) {
        // The sets are written as JSON arrays because the adapter type is declared with List.
        val json = PreparatorJson.moshi.adapter<Map<String, List<String>>>(filtersType).toJson(map.mapValues { it.value.toList() })
        prefs.edit().putString("newEventsFilter", json).apply()
    }

    /**
     * Replaces any values already saved for the same query; with nothing saved it starts from an
     * empty map.
     */
    fun addNewEventsFilter(query: String, values: Set<String>) =
        saveNewEventsFilter((getNewEventsFilter() ?: TreeMap()).apply { put(query, values) })

    /**
     * Removing a query that isn't saved still rewrites the stored JSON unchanged.
     */
    fun removeNewEventsFilter(query: String) =
        saveNewEventsFilter((getNewEventsFilter() ?: TreeMap()).apply { remove(query) })

    // settings, notifications
    /** The locations chosen for localized notifications. */
    @get:JvmName("localizedNotifSet")
    val localizedNotif: Set<String>
        get() = prefs.getStringSet("localizedNotif", null)?.toSet() ?: emptySet()

    /**
     * Returns a new mutable copy on each call; changes reach storage only through
     * setLocalizedNotif.
     */
    fun getLocalizedNotif(): MutableSet<String>? = localizedNotif.toMutableSet()

    /**
     * Copies the set, so later changes to the caller's set don't affect what was written.
     */
    fun setLocalizedNotif(set: Set<String>) = prefs.edit().putStringSet("localizedNotif", set.toSet()).apply()

    /**
     * A getter, so the adapter is looked up on each access; Moshi caches adapters, so the lookup
     * is cheap.
     */
    private val mplaCardAdapter get() = PreparatorJson.moshi.adapter(MplaCard::class.java)

    /** The MPLA card paired in the profile (stored as JSON). */
    var mplaCard: MplaCard?
        get() = prefs.getString("mplaCard", null)?.let { runCatching { mplaCardAdapter.fromJson(it) }.getOrNull() }
        set(value) = prefs.edit().putString("mplaCard", value?.let { mplaCardAdapter.toJson(it) }).apply()

    /** The vehicle's licence plate (RZ) for MPLA parking. */
    var mplaRz: String?
        get() = prefs.getString("mplaRz", null)
        set(value) = prefs.edit().putString("mplaRz", value).apply()

    /** The handle of the MPLA card registration (`<a>.<card id>.<c>`), kept to pair the card again. */
    var mplaHandleId: String?
        get() = prefs.getString("mplaHandleId", null)
        set(value) = prefs.edit().putString("mplaHandleId", value).apply()

    /**
     * Returns an empty string rather than null when nothing is stored.
     */
    var firebaseAuthToken: String
        get() = prefs.getString("firebaseAuthToken", null) ?: ""
        set(value) = prefs.edit().putString("firebaseAuthToken", value).apply()
}
