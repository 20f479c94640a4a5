/*
 * Records when each section was last read, one Long per section under the key
 * sectionReadAt.<guid>, in its own preferences file apart from CityguidePrefs.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import cz.jalmevel.et_kutils.appContext

/** When the user last read each section (for the dashboard's new-item counts), kept in the preferences. */
object CityguidePrefsCache {

    private val prefs get() = appContext.getSharedPreferences("cityguide_prefs_cache", Context.MODE_PRIVATE)

    /** When the section was last read (ms since the epoch; 0 if never). */
    fun sectionReadAt(guid: Long): Long = prefs.getLong("sectionReadAt.$guid", 0L)

    /** Notes that the section is read now. */
    fun sectionRead(guid: Long, time: Long = System.currentTimeMillis()) {
        // Each write overwrites the previous one, so a section read twice keeps only the later
        // time.
        prefs.edit().putLong("sectionReadAt.$guid", time).apply()
    }
}
