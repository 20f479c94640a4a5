/*
 * Finds the address of one location per intent on the IntentService worker thread and answers
 * through the caller's ResultReceiver. A reply carries either the joined address lines or a fixed
 * failure message.
 */
package cz.jalmevel.et_kutils

import android.app.IntentService
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver

/**
 * Finds the address of a place with the platform's Geocoder. The intent carries the [ResultReceiver] under [RECEIVER]
 * and the [Location] under [LOCATION_DATA_EXTRA]; the receiver gets [SUCCESS_RESULT] with the address under
 * [RESULT_DATA_KEY], or [FAILURE_RESULT] with the reason there.
 */
class FetchAddressIntentService : IntentService("FetchAddressIntentService") {

    @Deprecated("IntentService")
    override fun onHandleIntent(intent: Intent?) {
        // Without a receiver there is nowhere to send an answer, so the intent is dropped.
        val receiver = intent?.getParcelableExtra<ResultReceiver>(RECEIVER) ?: return
        val location = intent.getParcelableExtra<Location>(LOCATION_DATA_EXTRA)
        val address = try {
            // Asks for at most one match. A missing location, no match and any exception from the
            // Geocoder all give null.
            location?.let { Geocoder(this).getFromLocation(it.latitude, it.longitude, 1)?.firstOrNull() }
        } catch (e: Exception) {
            null
        }
        receiver.send(if (address != null) SUCCESS_RESULT else FAILURE_RESULT, Bundle().apply {
            // Address lines are joined with commas, so "Street 1" and "City" give "Street 1,
            // City". An address with no lines has a max index of -1, which makes the range empty
            // and the success text empty.
            putString(RESULT_DATA_KEY, address?.let { a -> (0..a.maxAddressLineIndex).joinToString(", ") { a.getAddressLine(it) } }
                ?: "No address found")
        })
    }

    companion object {
        const val SUCCESS_RESULT = 0
        const val FAILURE_RESULT = 1
        const val RECEIVER = "cz.jalmevel.cityguide.locationaddress.RECEIVER"
        const val LOCATION_DATA_EXTRA = "cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA"
        const val RESULT_DATA_KEY = "cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"
    }
}
