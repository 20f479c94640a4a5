/*
 * Drives the dashboard of MainActivity on the stub content: the tile order from stored
 * preferences, the bubble counts, a background image cut into the tiles, tapping a tile,
 * reordering in the editor, the bottom tabs, a toolbar control and app links. The map, events,
 * profile and settings kinds are swapped in SchemeHandler.sectionScreens for an empty
 * SectionScreen, so an opened section only needs its fragment type checked. The original registry
 * is copied when the instance is created and restored after each test. start() points c at the
 * server, skips the tutorial and waits until the dashboard has tiles.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.DashboardWidgetV5
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.ContentServer

/** The dashboard after the start on the stub content (not the first run). */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    /**
     * Each test instance starts its own server, and stop() shuts it down.
     */
    private val server = ContentServer().start()

    /** The screen of a section kind that the test opens (the kinds' own screens are tested on their own). */
    class SectionScreen : Fragment()

    private val kinds = listOf("cityguide://map", "cityguide://events", "cityguide://profile", "cityguide://settings")
    /**
     * A copy of the registry as it stood before registerScreens, taken when the instance is
     * created.
     */
    private val screens = HashMap(SchemeHandler.sectionScreens)

    @Before
    fun registerScreens() {
        // Every factory call returns a new SectionScreen, so an opened section can be told from
        // the dashboard by its type.
        kinds.forEach { SchemeHandler.sectionScreens[it] = { SectionScreen() } }
    }

    @After
    fun stop() {
        server.stop()
        // The tile background is a global setting and is reset to null so later tests start
        // without it.
        c.tileBackgroundBitmapRes = null
        // Clearing before putAll also drops any keys the test added that the original registry
        // lacked.
        SchemeHandler.sectionScreens.clear()
        SchemeHandler.sectionScreens.putAll(screens)
    }

    private fun start(): MainActivity {
        c.preparatorUrl = server.contentUrl
        c.save()
        CityguidePrefs.tutorialShown = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.dashboard()?.tiles()?.isNotEmpty() == true }
        return activity
    }

    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    private fun MainActivity.dashboard(): DashboardFragment? = screen() as? DashboardFragment

    /**
     * The cast fails if the adapter holds anything other than BasicDashboardWidget tiles.
     */
    private fun DashboardFragment.tiles(): List<BasicDashboardWidget> = w.adapter!!.model.map { it as BasicDashboardWidget }

    /**
     * Measures and lays out the grid at 1080 x 1920 px so that its view holders exist; a
     * RecyclerView that has never been laid out has none to find.
     */
    private fun DashboardFragment.tileViews(): RecyclerView = w.recyclerView!!.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun dashboardShowsTheSectionsInStoredOrderWithBubblesAndToolbarItems() {
        CityguidePrefs.saveDashboardMap(mapOf(3 to 0, 5 to 1))
        val dashboard = start().dashboard()!!
        val tiles = dashboard.tiles()
        // the stored ones first, then the rest in the content's order; sections off the dashboard have no tile
        assertEquals(listOf("Mapa", "Blokové čištění", "Místa", "Akce", "Závady", "Rezervace"), tiles.take(6).map { it.section.title })
        assertTrue(tiles.none { it.section.title in setOf("Profil", "Nastavení", "O aplikaci") })
        // sections 1 and 2 have a bubble-count control
        assertEquals(listOf(1L, 2L), tiles.filter { it.bubbleCount != null }.map { it.section.guid }.sorted())
        // The tile for section 2 must show a positive count, so the stub content has new items
        // there.
        assertTrue(tiles.first { it.section.guid == 2L }.bubbleCount!! > 0)
        val menu = dashboard.menu!!
        val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        // The titles are sorted before the comparison, so the menu's own order is not checked; one
        // item is titled with an app link as its text.
        assertEquals(listOf("Nastavení", "O aplikaci", "cityguide://settings"), titles.sorted())
    }

    @Test
    fun backgroundIsCutIntoTheTiles() {
        // Set before start() because the tiles take their background pieces while the dashboard is
        // built.
        c.tileBackgroundBitmapRes = R.drawable.bigtoolbar_image
        val tiles = start().dashboard()!!.tiles()
        assertTrue(tiles.all { it is DashboardWidgetV5 && it.backgroundBitmap != null })
        // 64 px wide in 3 columns
        assertEquals(21, tiles[0].backgroundBitmap!!.width)
    }

    @Test
    fun tappingATileOpensItsSectionAndClearsItsBubble() {
        val activity = start()
        val dashboard = activity.dashboard()!!
        // This index is the adapter position, which is also the position of the view holder in the
        // laid-out grid.
        val eventsTile = dashboard.tiles().indexOfFirst { it.section.title == "Akce" }
        // The count before the section is opened, compared with the new bubble at the end.
        val before = dashboard.tiles()[eventsTile].bubbleCount!!
        // performClick on the holder's item view runs the tile's click handler just as a tap
        // would.
        dashboard.tileViews().findViewHolderForAdapterPosition(eventsTile)!!.itemView.performClick()
        idleUntil { activity.screen() !is DashboardFragment }
        assertTrue(activity.screen() is SectionScreen)
        // back on the dashboard, only the items released after it was opened (the stack's, to come) count as new
        activity.onBackPressed()
        // The expected bubble is the new-item count for section 2 with the current time as the
        // cut-off, taken after the tap.
        val unreleased = cz.jalmevel.cityguide.db.itemDao().getNewItemCount(2, System.currentTimeMillis())
        // The lambda looks the dashboard up again on each call, so it follows whichever fragment
        // is shown after going back.
        val bubble = { activity.dashboard()?.tiles()?.firstOrNull { it.section.title == "Akce" }?.bubbleCount }
        idleUntil { bubble() == unreleased }
        assertEquals(unreleased, bubble())
        assertTrue(unreleased < before)
    }

    @Test
    fun draggingATileInTheEditorChangesTheDashboardOrder() {
        val activity = start()
        // Opens the editor through the navigator and waits until its grid has tiles.
        activity.navigator.navigate(DashboardEditFragment.newInstance())
        idleUntil { (activity.screen() as? DashboardEditFragment)?.tiles()?.isNotEmpty() == true }
        val editor = activity.screen() as DashboardEditFragment
        val grid = editor.tileViews()
        val first = grid.findViewHolderForAdapterPosition(0)!!
        val second = grid.findViewHolderForAdapterPosition(1)!!
        // Calling onMove and then clearView replays a drag of tile 0 onto tile 1 and its release,
        // the same calls ItemTouchHelper makes during a drag.
        editor.dragCallback.onMove(grid, first, second)
        editor.dragCallback.clearView(grid, first)
        activity.onBackPressed()
        idleUntil { activity.dashboard()?.tiles()?.isNotEmpty() == true }
        // The editor's change has to appear in the dashboard's order after going back.
        assertEquals(listOf("Akce", "Místa", "Mapa"), activity.dashboard()!!.tiles().take(3).map { it.section.title })
    }

    @Test
    fun bottomNavigationTabsOpenTheirScreens() {
        val activity = start()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(View.VISIBLE, tabs.visibility)
        val titles = (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title.toString() }
        assertEquals(listOf("Akce", "Mapa", "Profil", "Nastavení"), titles)
        // Selecting the second tab must show the very fragment instance kept in
        // activity.fragments[1], not a new one.
        tabs.selectedItemId = tabs.menu.getItem(1).itemId
        idleUntil { activity.screen() !is DashboardFragment }
        assertSame(activity.fragments[1], activity.screen())
    }

    @Test
    fun toolbarControlRunsItsAction() {
        val activity = start()
        val menu = activity.dashboard()!!.menu!!
        val control = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == "cityguide://settings" }
        // Calls the fragment's handler directly with the menu item, as the toolbar does when the
        // item is tapped.
        activity.dashboard()!!.onOptionsItemSelected(control)
        idleUntil { activity.screen() !is DashboardFragment }
        assertTrue(activity.screen() is SectionScreen)
    }

    @Test
    fun appLinksOpenTheirSectionAndOtherLinksAreLeftToTheCaller() {
        val activity = start()
        // handleSpecials returns false for a web address and for an unknown app path, leaving both
        // to the caller, and true for the section link, which it opens through the navigator.
        assertFalse(SchemeHandler.handleSpecials(SchemeHandler.parseUrl("https://example.org/section/3"), activity.navigator))
        assertFalse(SchemeHandler.handleSpecials(SchemeHandler.parseUrl("cityguide://unknown"), activity.navigator))
        assertTrue(SchemeHandler.handleSpecials(SchemeHandler.parseUrl("cityguide://section/3"), activity.navigator))
        idleUntil { activity.screen() !is DashboardFragment }
        assertTrue(activity.screen() is SectionScreen)
    }
}
