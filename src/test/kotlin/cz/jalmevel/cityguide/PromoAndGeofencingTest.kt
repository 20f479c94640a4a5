/*
 * Runs MainActivity against a stub content server started on this machine and checks two
 * start-time paths. The first is a promo code passed as an intent extra, which the app looks up on
 * the server and, when the code is known, imports as an item and opens. The second is the location
 * permission flow for geofenced items, followed by the notification posted when a simulated fix
 * lands on one. Each test builds a fresh activity through start(), which drains the main looper so
 * the import and the server replies finish before anything is asserted.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.content.pm.PackageManager
import android.app.Application
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.utils.CityguidePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.ContentServer

/** Promo codes and the geofencing notifications, from the start on the stub content. */
@RunWith(RobolectricTestRunner::class)
class PromoAndGeofencingTest {

    /**
     * Created with the test instance, and JUnit makes a new instance for each test, so every test
     * gets its own server, which stopTheServer shuts down.
     */
    private val server = ContentServer().start()

    /**
     * Runs before each start: it saves the stub server's content address into c so the app imports
     * from it, and records the tutorial as shown before any activity is built.
     */
    @Before
    fun pointAtTheServer() {
        c.preparatorUrl = server.contentUrl
        c.save()
        CityguidePrefs.tutorialShown = true
    }

    @After
    fun stopTheServer() = server.stop()

    /**
     * A null promo leaves the intent without EXTRA_PROMO, so the plain start path runs; setup()
     * takes the activity through create, start and resume before the idle.
     */
    private fun start(promo: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        promo?.let { intent.putExtra(MainActivity.EXTRA_PROMO, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Allows about 1.5 s (60 rounds of 25 ms) and drains the main looper after each round, so work
     * finishing on other threads can post its results back before the test reads them.
     */
    private fun idle() = repeat(60) { ShadowLooper.idleMainLooper(); Thread.sleep(25) }

    /**
     * Reads the ITEM_GUID argument of the fragment in the container; null means no fragment or no
     * arguments, and -1 means arguments without that key.
     */
    private fun MainActivity.screenGuid() =
        supportFragmentManager.findFragmentById(R.id.container)?.arguments?.getLong("ITEM_GUID", -1L)

    /**
     * The stub knows RADNICE10: the lookup must reach /promo, item 150 must then be stored with
     * the title the stub serves, and the shown screen must carry guid 150.
     */
    @Test
    fun aKnownPromoCodeImportsItsItemAndOpensItsDetail() {
        val activity = start(promo = "RADNICE10")
        assertTrue(server.requests.any { it.contains("/promo?code=RADNICE10") })
        assertEquals("Prohlídka radniční věže se slevou", db.itemDao().loadItems(listOf(150L)).single().title)
        assertEquals(150L, activity.screenGuid())
    }

    /**
     * An unknown code is still sent to the server, but item 150 stays absent and the container
     * shows no item, which counts as either a null or a -1 guid.
     */
    @Test
    fun anUnknownPromoCodeLeavesTheAppWhereItWas() {
        val activity = start(promo = "NEZNAMY")
        assertTrue(server.requests.any { it.contains("/promo?code=NEZNAMY") })
        assertTrue(db.itemDao().loadItems(listOf(150L)).isEmpty())
        assertTrue(activity.screenGuid() in listOf(null, -1L))
    }

    @Test
    fun withGeofencesTheAppAsksForLocationAndEnteringOnePostsItsNotification() {
        val activity = start()
        // The start itself asks for location because the stub content has geofenced items; the
        // same request code is used below to hand back the answer.
        val request = shadowOf(activity).lastRequestedPermission
        assertNotNull(request)
        assertEquals(1006, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        val app: Application = RuntimeEnvironment.getApplication()
        // Granting in the shadow application and then calling onRequestPermissionsResult by hand
        // stands in for the user's answer to the dialog.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(1006, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val bridge = db.itemDao().loadItems(listOf(301L)).single()
        // The fix sits exactly on item 301's coordinates and carries the current time, so it falls
        // inside that item's geofence; the !! requires the stub to give the item coordinates.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = bridge.latitude!!; longitude = bridge.longitude!!; time = System.currentTimeMillis()
        })
        idle()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Exactly one notification may exist, and its text must be the one the stub sets for the
        // bridge.
        assertEquals("Jste u Kamenného mostu", shadowOf(notifications.single()).contentText)
    }

    /**
     * At the start only fine location is asked for; once it is granted, the activity makes a
     * second request with the same code for background location alone.
     */
    @Test
    fun fineLocationIsAskedForFirstAndBackgroundLocationOnItsOwnOnceFineIsGranted() {
        val activity = start()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(1006, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1006, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), request.requestedPermissions.toList())
    }

    /**
     * Keeps the start's request, deletes all attributes of every item that carried a geofencing
     * attribute, then asks again; assertSame shows that no new request was made once no geofenced
     * item remains.
     */
    @Test
    fun withoutGeofencesNothingIsAsked() {
        val activity = start()
        val asked = shadowOf(activity).lastRequestedPermission
        val geofenced = db.attributeDao().getAttributesByType(AttributeType.GEOFEONCING_NOTIFICATION.value).map { it.attributeItem }
        db.attributeDao().deleteForItems(geofenced)
        activity.requestLocationPermissionForGeofencing()
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }
}
