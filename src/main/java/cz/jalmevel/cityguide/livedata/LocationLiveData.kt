/*
 * Turns the platform location callbacks into a LiveData that is fed only while it has active
 * observers. onActive first gives the freshest cached fix from the enabled providers, then
 * subscribes all of them to one listener. onInactive drops that listener, so no updates run in the
 * background.
 */
package cz.jalmevel.cityguide.livedata

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.lifecycle.LiveData

/**
 * The device's location while observed: the last known one at once, then each update, as (provider, location).
 * Observers must hold the location permission.
 */
class LocationLiveData(context: Context) : LiveData<Pair<String?, Location?>>() {

    /**
     * The application context keeps the manager from holding on to an activity that may outlive
     * this LiveData.
     */
    private val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * One listener serves every provider. Fixes from gps and network can therefore arrive
     * interleaved, each tagged with its own provider.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            value = location.provider to location
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    @SuppressLint("MissingPermission")
    override fun onActive() {
        val providers = manager.getProviders(true)
        // Among the cached fixes, the newest wins. For example, gps with time 100 and network with
        // time 250 give the network fix. With no cached fix, nothing is set until an update
        // arrives.
        providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { value = it.provider to it }
        // Updates are asked for every 1000 ms with a minimum distance of 0 m. If no provider is
        // enabled, the list is empty and no value ever arrives.
        providers.forEach { manager.requestLocationUpdates(it, 1000L, 0f, listener) }
    }

    override fun onInactive() {
        // A single call unsubscribes the listener from every provider at once.
        manager.removeUpdates(listener)
    }
}
