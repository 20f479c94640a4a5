// Stand-in for the beacon-scanning library (a Bluetooth device feature, not available here): only the members the app
// calls. It scans nothing; it keeps whether scanning is switched on, and switches it on only when Bluetooth is on.
package cz.jalmevel.beaconscan

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.fragment.app.FragmentActivity

object BeaconScanUtils {
    private const val KEY = "beaconScanEnabled"

    private fun prefs(context: Context) = context.getSharedPreferences("beacon_scan", Context.MODE_PRIVATE)

    fun getBeaconScanEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY, false)

    /** With Bluetooth on, scanning is switched on and [onSuccess] runs; else [onFailed]. */
    fun enableBluetoothDialogShow(activity: Activity, onSuccess: () -> Unit, onFailed: () -> Unit) {
        val bluetooth = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (bluetooth?.isEnabled == true) {
            prefs(activity).edit().putBoolean(KEY, true).apply()
            onSuccess()
        } else {
            onFailed()
        }
    }

    fun stopBeaconScanning(activity: FragmentActivity) {
        prefs(activity).edit().putBoolean(KEY, false).apply()
    }
}
