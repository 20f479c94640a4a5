/*
 * Keys have the form "<sectionGuid>_<value>" in one shared preferences file, so section 7's "wc"
 * is stored as "7_wc". An option that was never set reads as checked.
 */
package cz.jalmevel.cityguide.viewModel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.et_kutils.appContext

/**
 * The map filter's choices of one section (guid -1 when there is none), kept in the shared preferences: an option's
 * value is shown unless it was switched off. [changes] emits the guid of the section whose choices changed.
 */
class NewFilterPrefs(private val sectionGuid: Long) {

    private val prefs = appContext.getSharedPreferences("map_filters", Context.MODE_PRIVATE)

    fun setFilter(value: String, checked: Boolean) {
        prefs.edit().putBoolean(key(value), checked).apply()
        // postValue allows calls from any thread. The shared changes LiveData makes every map view
        // model listening to it rebuild its filters.
        changed.postValue(sectionGuid)
    }

    fun isChecked(value: String): Boolean = prefs.getBoolean(key(value), true)

    private fun key(value: String) = "${sectionGuid}_$value"

    companion object {
        private val changed = MutableLiveData<Long>()
        val changes: LiveData<Long> = changed
    }
}
