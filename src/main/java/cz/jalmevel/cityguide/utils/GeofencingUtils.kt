/*
 * Turns stored GEOFEONCING_NOTIFICATION attributes into proximity notifications by following GPS
 * updates. planGeofencingNotification registers GeofenceReceiver, every location it receives goes
 * to onLocation, and onLocation measures the distance to each geofenced item and posts on entry.
 * The in-memory set of geofences the device is inside makes a stay post only once; the set starts
 * empty whenever the process starts.
 */
package cz.jalmevel.cityguide.utils

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.db
import cz.jalmevel.et_kutils.appContext

/**
 * Geofencing notifications: a `GEOFEONCING_NOTIFICATION` attribute stands at its item's place, its value is the radius
 * in metres and its text what the notification says. The location services report the device's position to
 * [GeofenceReceiver], which posts the notification of each geofence that the device enters.
 */
object GeofencingUtils {

    const val CHANNEL = "geofencing"

    /** The geofences that the device is inside, by attribute guid (entering one again after leaving notifies again). */
    private val inside = HashSet<Long>()

    /** Asks the location services for the device's position, for the geofences of the stored content (the location permission is granted). */
    @SuppressLint("MissingPermission")
    fun planGeofencingNotification() {
        // With no geofence attributes stored, nothing is registered, so this must be called again
        // once content with geofences has arrived.
        if (db.attributeDao().getAttributesByType(AttributeType.GEOFEONCING_NOTIFICATION.value).isEmpty()) return
        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // From Android 12 on, the PendingIntent must be mutable so the location service can add
        // the location extra. FLAG_UPDATE_CURRENT reuses the same PendingIntent across repeated
        // calls.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        val pending = PendingIntent.getBroadcast(appContext, 1006, Intent(appContext, GeofenceReceiver::class.java), flags)
        // GPS updates come no more often than every 60 seconds and only after at least 10 metres
        // of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60_000L, 10f, pending)
    }

    /** Posts the notifications of the geofences that [location] has just entered. */
    fun onLocation(context: Context, location: Location) {
        val attributes = db.attributeDao().getAttributesByType(AttributeType.GEOFEONCING_NOTIFICATION.value)
        val items = db.itemDao().loadItems(attributes.map { it.attributeItem }).associateBy { it.guid }
        attributes.forEach { attribute ->
            val item = items[attribute.attributeItem] ?: return@forEach
            val place = Location(location.provider).apply { latitude = item.latitude ?: return@forEach; longitude = item.longitude ?: return@forEach }
            val radius = attribute.value?.toFloatOrNull() ?: return@forEach
            // Items that aren't stored, have no coordinates, or have a non-numeric radius are
            // skipped. With radius "150", a distance of 120 m posts once, and add then returns
            // false while the device stays inside. At 160 m the guid is removed, so entering again
            // posts again, and the new notification replaces the old one because the id is the
            // same.
            if (location.distanceTo(place) > radius) inside.remove(attribute.guid)
            else if (inside.add(attribute.guid)) notify(context, attribute.guid.toInt(), item.title, attribute.text)
        }
    }

    @SuppressLint("MissingPermission")
    private fun notify(context: Context, id: Int, title: String?, text: String?) {
        // Notification channels exist only from Android 8 on, and creating an existing channel
        // again keeps its settings, so it is done before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.geofencing_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /** Receives the device's positions from the location services. */
    class GeofenceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val location = intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED) ?: return
            onLocation(context, location)
        }
    }
}
