/*
 * Reacts to a promo API response and ignores anything that is not a success. On success it saves
 * the response body to the database on the IO dispatcher. After that it opens the detail of the
 * first item in the body's entities, if there is one, back on the main thread.
 */
package cz.jalmevel.cityguide

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PromoResponseObserver(val activity: MainActivity) : Observer<ApiResponse<CityguidePreparatorResponse>> {

    override fun onChanged(response: ApiResponse<CityguidePreparatorResponse>?) {
        if (response is ApiSuccessResponse) {
            // TADY IMPORT
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    CityguidePreparatorRepository().saveResponseToDB(response.body)
                }
                (response.body.entities?.item?.firstOrNull())?.let {
                    // The coroutine runs in GlobalScope and is not tied to the activity, so the
                    // activity may already be finishing when the save completes.
                    if (!activity.isFinishing) activity.navigateToDetail(it.guid)
                }
            }
        }
    }
}
