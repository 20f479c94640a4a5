/*
 * Runs once app initialisation finishes, doing all its work in one coroutine in the activity's
 * lifecycle scope. Responses from new stack URLs are downloaded first and saved only after every
 * download has been tried, and only then does the activity's error handling get the code and
 * message. After that the callback either starts the tutorial or makes sure the dashboard exists
 * and follows the deep link given by guid and itemType, or otherwise by url. The last steps ask
 * for geofencing location permission, handle the promo and clear the activity's dbImporting flag.
 */
package cz.jalmevel.cityguide

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.observeOnce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used as the callback run after app initialisation. It gets an error code and message that are
 * passed to the XML error handling.
 */
class InitAppCallback(
    private val activity: MainActivity,
    private val guid: Long?,
    private val itemType: Int?,
    private val url: String?
) : (Int?, String?) -> Unit {
    override fun invoke(code: Int?, message: String?) {
        // Download the pending stack urls and store them before the UI continues; failed downloads are skipped
        // The wait suspends in the activity's scope, so the main thread runs on meanwhile.
        activity.lifecycleScope.launch {
            val list = mutableListOf<CityguidePreparatorResponse>()
            val dao = App.database.controlDao()

            dao.getNewStackUrls().forEach {
                try {
                    list.add(CityguideClient.instance.importSync(it))
                } catch (e: Exception) {
                }
            }
            // Saving happens in download order, and only after the whole download loop has ended.
            withContext(Dispatchers.IO) {
                list.forEach { response ->
                    CityguidePreparatorRepository().saveResponseToDB(response)
                }
            }
            activity.handleXmlError(code, message)
            // When the tutorial starts, no dashboard is created and no deep link is followed in
            // this call.
            if (!CityguidePrefs.tutorialShown && c.onBoardingPages != null) {
                activity.initTutorial()
            } else {
                if (!activity.navigator.isDashboardAdded()) {
                    activity.initDashboard()
                }
                // Only a positive guid counts as a link; a null guid or a guid of 0 falls through
                // to the url check.
                if (guid != null && guid > 0) {
                    // A defect type opens the defect screen; any other type, or a null type, looks
                    // the guid up as a section.
                    if (itemType != null && itemType == ItemType.DEFECT.value) {
                        activity.navigateToDefect(guid)
                    } else {
                        // Only the first emitted value is used; a null brief means no section has
                        // this guid, so the guid opens as a detail instead.
                        db.sectionDao().loadBriefByGuid(guid).observeOnce(Observer { sectionBrief ->
                            if (sectionBrief != null) {
                                activity.navigateToSection(sectionBrief)
                            } else {
                                activity.navigateToDetail(guid)
                            }
                        })
                    }
                } else {
                    if (!url.isNullOrEmpty()) {
                        activity.navigateToDetail(url = url)
                    }
                }
            }
            activity.requestLocationPermissionForGeofencing()
            activity.handlePromo()
            // The flag is cleared on every branch, after the navigation, permission and promo
            // steps have been started.
            activity.dbImporting = false
        }
    }
}
