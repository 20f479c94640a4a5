/*
 * Handles the OK tap of the new-events filter dialog: it reads the filter tree once, saves its
 * active filters as a new events filter, publishes that filter to the events view model and closes
 * the dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.observeOnce

internal class ApplyFiltersListener(val showListener: DialogShowListener): View.OnClickListener {

    override fun onClick(v: View?) {
        // If the view model or its tree is null, nothing runs and the dialog stays open.
        showListener.fragment.sectionViewModel?.filterTree?.let { showListener.fragment.observeOnce(it) { tree ->
            val query = tree.getActiveFiltersString()
            val values = tree.getActiveFiltersGrouped().flatMap { it.second }.map {
                it.valueLowerCase
            }.toSet()

            // A blank query or an empty value set skips saving, but the dialog still closes.
            if (!query.isBlank() && values.isNotEmpty()) {
                CityguidePrefs.addNewEventsFilter(query, values)
                showListener.fragment.eventsViewModel?.filters?.postValue(CityguidePrefs.getNewEventsFilter())
            }

            showListener.dialog.dismiss()
        } }
    }
}
