/*
 * Reports whether the active network is connected, for a given context or for appContext; a
 * missing connectivity service or no active network gives false.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtils {
    companion object{
        fun checkConnection(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork = cm?.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

        fun isOnline() = checkConnection(appContext)
    }
}
