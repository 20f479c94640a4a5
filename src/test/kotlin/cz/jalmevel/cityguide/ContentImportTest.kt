/*
 * Robolectric tests that start MainActivity against a stub content server and check what the
 * import leaves in the database and the configuration. Each test gets its own server, started when
 * the test instance is built and stopped afterwards. start() drives the main looper until
 * importing ends, and the checks read the database directly. server.handle replaces the response
 * for one path.
 */
package cz.jalmevel.cityguide

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.ContentServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** The app's start with the stub content server: the import, the configuration across a restart, an unreachable server. */
@RunWith(RobolectricTestRunner::class)
class ContentImportTest {

    /**
     * JUnit builds a new instance per test, so every test starts its own server.
     */
    private val server = ContentServer().start()

    @Before
    fun pointAtTheServer() {
        // Resets to a new Config, points preparatorUrl at this server and saves it, so each start
        // reads content from the stub.
        c.update(Config())
        c.preparatorUrl = server.contentUrl
        c.save()
        CityguidePrefs.tutorialShown = true
    }

    @After
    fun stopTheServer() = server.stop()

    /** Starts MainActivity and lets it run until InitAppCallback is done. */
    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Polls up to 800 times, 25 ms apart, so about 20 seconds at most. Each round idles the
        // main looper so that work the import posts to the main thread runs meanwhile. Once
        // dbImporting is false, the remaining rounds do nothing.
        repeat(800) { if (activity.dbImporting) { ShadowLooper.idleMainLooper(); Thread.sleep(25) } }
        // Runs whatever the end of the import posted.
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun eventsSection() = db.sectionDao().loadFullByUrl("cityguide://events")

    @Test
    fun importsTheContentAndThePendingStacksBeforeTheUiGoesOn() {
        // How many events the database holds when the first screen comes up
        var eventsWhenTheUiWentOn: Int? = null
        // Registered before start() so the first fragment attach is seen; the true flag extends
        // the fragment callbacks to child fragments too.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : EmptyCallbacks() {
            override fun onActivityCreated(activity: Activity, state: Bundle?) {
                (activity as FragmentActivity).supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                        // Only the first attach records a count, read straight from the database.
                        if (eventsWhenTheUiWentOn == null) eventsWhenTheUiWentOn = eventsSection()?.items?.size
                    }
                }, true)
            }
        })
        val activity = start()

        assertTrue(activity.navigator.isDashboardAdded())
        assertEquals(4, eventsWhenTheUiWentOn) // two events of the content and two of its stack
        assertTrue(server.requests.contains("GET /stack/events.json"))
        // The stack was fetched, and afterwards no stack URL is left pending.
        assertTrue(db.controlDao().getNewStackUrls().isEmpty())

        val events = eventsSection()!!
        assertTrue(events.controls.any { it.type == ControlType.FILTER.value && it.options.size == 4 })
        val concert = events.items.first { it.guid == 202L }
        assertEquals(1, concert.dates.size)
        assertTrue(concert.attributes.any { it.type == AttributeType.EVENT_IMPORTANT.value })
        assertEquals("Přihlášky", events.items.first { it.guid == 204L }.contacts.single().title)
        val townHall = db.sectionDao().loadFullByUrl("cityguide://list")!!.items.first { it.guid == 101L }
        assertEquals(2, townHall.contacts.size)
        assertTrue(townHall.attributes.any { it.type == AttributeType.BUSINESS_CARD.value && it.value!!.contains("Nováková") })
        assertEquals("RADNICE10", db.attributeDao().getAttributesByType(AttributeType.PROMO_CODE.value).single().value)
        assertEquals(12, countSections())
    }

    @Test
    fun theMainThreadRunsOnWhileTheStacksDownload() {
        val ranMeanwhile = AtomicBoolean()
        // The stack download is held on the server thread until a runnable posted to the main
        // looper has run, which happens while start() idles the looper. If the main thread waited
        // on the download, the latch would time out after 5 seconds and ranMeanwhile would stay
        // false.
        server.handle("/stack/events.json") {
            val ran = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post { ran.countDown() }
            ranMeanwhile.set(ran.await(5, TimeUnit.SECONDS))
            ContentServer.Response(200, server.dataFile("stack/events.json")!!)
        }
        val activity = start()

        assertTrue(ranMeanwhile.get())
        assertTrue(activity.navigator.isDashboardAdded())
        assertEquals(4, eventsSection()?.items?.size)
    }

    @Test
    fun theConfigurationSurvivesARestart() {
        start()
        assertEquals(3, c.onBoardingPages?.size)

        // A new process: nothing in memory, and now the server sends content without a configuration
        c.update(Config())
        c.preparatorUrl = ""
        server.handle("/content.json") { ContentServer.Response(200, "{\"entities\": {}}") }
        start()

        // Neither memory nor the new response holds these values, so they can only come from what
        // the first start saved.
        assertEquals(server.contentUrl, c.preparatorUrl)
        assertEquals(3, c.onBoardingPages?.size)
        // The assertion also fixes the order of the keys.
        assertEquals(listOf("verze", "promo", "notifikace", "notifikace_new", "notifikace_new2", "aplikace", "cleandb", "debug"), c.settingsCategories.map.keys.toList())
        assertEquals(3, (c.settingsCategories.map["notifikace_new"] as Notifications).localizedNotification?.locations?.size)
        assertEquals("${server.baseUrl}/tickets.json", c.ticketListUrl)
    }

    @Test
    fun anUnreachableServerIsReportedAndTheAppGoesOnWithWhatItHas() {
        start()
        // Clears the dialogs of the first start, so getLatestDialog below can only return one
        // shown by the second.
        ShadowDialog.reset()
        // Stopped after the first import, so the database already holds its data.
        server.stop()

        val activity = start()

        val dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()
        // The title doubles as the failure message; it must end with the connection error code in
        // parentheses.
        assertTrue(title, title.endsWith("(${CityguidePreparatorRepository.ERROR_CONNECTION})"))
        assertTrue(activity.navigator.isDashboardAdded())
        // The counts match the first import, so nothing was lost while the server was unreachable.
        assertEquals(12, countSections())
        assertEquals(4, eventsSection()?.items?.size)
    }

    /**
     * use closes the cursor even when reading fails.
     */
    private fun countSections(): Int = db.query("SELECT COUNT(*) FROM section", null).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Leaves onActivityCreated abstract, so an anonymous subclass overrides only that method.
     */
    private abstract class EmptyCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
