/*
 * Imports content from a given URL for SettingsFragment as an extension function, used by the
 * debug update button. It shows a toast, runs importCustomUrl against the current activity, and
 * then reports success by toast or failure by a dialog with the code and message.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showOkDialog

/**
 * requireActivity() throws if the fragment is detached when this runs.
 */
internal fun SettingsFragment.updateFromTestUrl(url: String) {
    Toast.makeText(appContext, appContext.getString(R.string.updating_from_STRING_ARG, url), Toast.LENGTH_SHORT).show()
    CityguidePreparatorRepository().importCustomUrl(
        url, requireActivity(),
        onFinished = { errorCode, errorMsg ->
            hideLoading()
            if (errorCode == null && errorMsg.isNullOrBlank()) {
                Toast.makeText(appContext, appContext.getString(R.string.updating_done), Toast.LENGTH_SHORT).show()
            } else {
                activity?.showOkDialog(appContext.getString(R.string.xml_error_INT_ARG, errorCode), errorMsg.toString())
            }
        },
        errorHandler = { })
}
