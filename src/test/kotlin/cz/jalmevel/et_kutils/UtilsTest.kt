/*
 * Checks small helpers of the shared utils library under Robolectric: menu items that run their
 * own callbacks, link spans that pick an intent by scheme, the rating prompt's counters, the store
 * fallback and the network checks. Most tests read the next started activity from the
 * application's shadow, which hands out one queued intent per read and gives null when none was
 * started.
 */
package cz.jalmevel.et_kutils

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.PopupMenu
import android.widget.SearchView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * The application's shadow, where started activities queue up for nextStartedActivity.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun menuItemsRunTheirOwnCallbacks() {
        val host = WidgetHost()
        val menu = PopupMenu(host.activity, View(host.activity)).menu
        val calls = mutableListOf<String>()
        val icon = MenuUtils.createMenuItem(menu, "Map", R.drawable.ic_add, { calls += "map" })
        val search = MenuUtils.createSearchMenuItem(menu, host.activity, "Search", R.drawable.ic_add, { calls += "q=$it" })
        val caps = MenuUtils.createCapitalTextMenuItem(menu, "done", { calls += "done" })
        assertEquals("DONE", caps.title)
        // onItemClicked returns true for ids the helper created and runs the matching callback; -7
        // matches none and gives false.
        assertTrue(MenuUtils.onItemClicked(caps.itemId))
        assertTrue(MenuUtils.onItemClicked(icon.itemId))
        // Clicking the search item does not add to the calls list; the query set next reports
        // "q=park", so that entry comes last.
        MenuUtils.onItemClicked(search.itemId)
        (search.actionView as SearchView).setQuery("park", false)
        assertFalse(MenuUtils.onItemClicked(-7))
        assertEquals(listOf("done", "map", "q=park"), calls)
    }

    @Test
    fun safeUrlSpanDialsMailsOrOpensTab() {
        val view = View(appContext)
        // A tel link starts a dial action rather than a view intent.
        SafeURLSpan("tel:+420123", 0).onClick(view)
        assertEquals(Intent.ACTION_DIAL, app.nextStartedActivity.action)
        SafeURLSpan("mailto:a@b.cz", 0).onClick(view)
        assertEquals("mailto:a@b.cz", app.nextStartedActivity.dataString)
        SafeURLSpan("https://example.com", 0).onClick(view)
        assertEquals("https://example.com", app.nextStartedActivity.dataString)
        // A handler that returns true takes the click, so nothing is started and
        // nextStartedActivity is null.
        SafeURLSpan("https://example.com", 0) { _, _ -> true }.onClick(view)
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun ratingAsksAfterRunsAndDaysUntilTurnedOff() {
        // Before any run is recorded, the prompt stays off.
        assertFalse(RatingUtils.shouldShowDialog(3, 2, true))
        RatingUtils.addRun()
        RatingUtils.addRun()
        assertEquals(2, RatingUtils.runs)
        // the first run is stored as now
        assertTrue(RatingUtils.shouldShowDialog(0, 2, true))
        // Raising only the first argument from 0 to 1 turns the answer false, while passing false
        // as the third argument lets the same 1 through.
        assertFalse(RatingUtils.shouldShowDialog(1, 2, true))
        assertTrue(RatingUtils.shouldShowDialog(1, 2, false))
        RatingUtils.setShowAgain(false)
        // Once showing again is turned off, even zero requirements give false.
        assertFalse(RatingUtils.shouldShowDialog(0, 0, false))
    }

    @Test
    fun rateAppFallsBackToTheWebStore() {
        // With activity checking on, starting an intent that nothing resolves throws, so only the
        // web address registered below can be opened and the helper has to fall back to it.
        app.checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=cz.test"))
        shadowOf(appContext.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // The browser component is added as well, so the resolve info points at an activity the
        // package manager knows.
        shadowOf(appContext.packageManager).addActivityIfNotPresent(ComponentName("browser", "Browser"))
        RatingUtils.rateAppOnStore("cz.test")
        val started = app.nextStartedActivity
        assertEquals(web.data, started.data)
        assertTrue((started.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
    }

    @Test
    fun networkUtilsFollowsTheActiveNetwork() {
        val cm = shadowOf(appContext.getSystemService(ConnectivityManager::class.java))
        // No active network means offline.
        cm.setActiveNetworkInfo(null)
        assertFalse(NetworkUtils.isOnline())
        // A connected Wi-Fi network makes the context-taking check report a connection.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertTrue(NetworkUtils.checkConnection(appContext))
    }
}
