package cz.jalmevel.cityguide

import android.Manifest
import android.os.Build
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.utils.GeofencingUtils
import pub.devrel.easypermissions.EasyPermissions

class LocationPermissionRequest(private val activity: MainActivity) {
    fun perform() {
        // Nothing is requested unless geofencing notification attributes exist.
        val attributes = db.attributeDao().getAttributesByType(AttributeType.GEOFEONCING_NOTIFICATION.value)
        if (attributes.isEmpty()) return
        // From API 29, background location is a separate permission and is needed alongside fine
        // location. From API 30 a request for both at once is ignored, so fine location is asked
        // for first and background location on its own once fine location is granted.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            arrayOf(
                if (EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) Manifest.permission.ACCESS_BACKGROUND_LOCATION
                else Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        // When everything is already granted, notifications are planned right away.
        if (EasyPermissions.hasPermissions(activity, *permissions)) {
            GeofencingUtils.planGeofencingNotification()
        } else {
            // 1006 identifies this request in the permission result.
            EasyPermissions.requestPermissions(
                activity,
                activity.getString(R.string.location_rationale),
                1006,
                *permissions
            )
        }
    }
}
