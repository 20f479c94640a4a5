/*
 * Logs map load failures as a fixed printed line, ignoring the given error message.
 */
package cz.jalmevel.cityguide.fragment

import com.mapbox.mapboxsdk.maps.MapView

internal object MapLoadFailureListener : MapView.OnDidFailLoadingMapListener {
    override fun onDidFailLoadingMap(errorMessage: String?) {
        println("xxxxx addOnDidFailLoadingMapListener")
    }
}
