/*
 * Stores one filter tree's selection in the filters preferences file and mirrors it in a LiveData.
 */
package cz.jalmevel.cityguide.filters

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.et_kutils.appContext

/**
 * Keeps the selected values of one section's filter tree in the shared preferences, under the section's guid
 * and the tree's postfix. [selectedLiveData] starts with the stored set, or [defaults] when none is stored.
 */
class FilterSharedPrefsHandler(sectionGuid: Long, customPostfix: String?, private val defaults: Set<String>) {

    private val prefs = appContext.getSharedPreferences("filters", Context.MODE_PRIVATE)
    /**
     * Section 5 without a postfix gives the key filter_5_.
     */
    private val key = "filter_${sectionGuid}_${customPostfix ?: ""}"

    private val selected = MutableLiveData<Set<String>?>(prefs.getStringSet(key, null)?.toSet() ?: defaults)
    val selectedLiveData: LiveData<Set<String>?> = selected

    fun updateSelected(s: Set<String>) {
        prefs.edit().putStringSet(key, s).apply()
        // postValue delivers later, so the LiveData may still hold the old set right after this
        // call.
        selected.postValue(s)
    }
}
