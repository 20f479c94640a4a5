/*
 * Exercises the map sections through Robolectric on a stub content server. Markers are checked by
 * querying rendered features at fixed coordinates and reading their guid property, and the camera
 * and the screen projection confirm zooming. launch opens the app on a deep-link guid; awaitMap
 * then waits for a map fragment other than a previous one, fetches its MapboxMap and waits until
 * the style is loaded and no zoom is pending. Dialog rows are found by walking the dialog's decor
 * view, and menu items are clicked through the activity's shadow.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.ContentServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The map sections of the stub content (3: places with filters, layers and styles; 8: parking) from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SectionMapTest {

    /**
     * JUnit builds a new instance per test, so each test has its own server, which stop shuts
     * down.
     */
    private val server = ContentServer().start()
    /**
     * launch assigns this, so every helper that reads the screen needs launch to have run first.
     */
    private lateinit var activity: MainActivity
    /**
     * Item 301 is drawn at the bridge point, and together the two points show 301 and 302.
     */
    private val bridge = LatLng(49.3071, 14.1452)
    private val viewpoint = LatLng(49.3125, 14.1398)

    @After
    fun stop() = server.stop()

    /** Starts the app on the deep link of the section [guid] and waits for its map's markers. */
    private fun start(guid: Long): MapboxMap {
        launch(guid)
        return awaitMap()
    }

    /** Starts the app on the deep link of the section or item [guid]. */
    private fun launch(guid: Long) {
        c.preparatorUrl = server.contentUrl
        c.save()
        CityguidePrefs.tutorialShown = true
        // The guid goes in as a string under EXTRA_GUID; the same extra opens either a section (3,
        // 8) or an item (102, 301), which fromDetail relies on.
        val intent = Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_GUID, guid.toString())
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.container) as SectionMapFragment

    /** The map of the screen once it has loaded its style and zoomed to its markers (a screen other than [previous]). */
    private fun awaitMap(previous: SectionMapFragment? = null): MapboxMap {
        // Comparing with previous by identity makes a reopened section wait for its new fragment
        // instead of returning the old one, whose view already exists.
        idleUntil { (activity.supportFragmentManager.findFragmentById(R.id.container) as? SectionMapFragment)?.takeIf { it !== previous }?.view != null }
        var map: MapboxMap? = null
        // getMapAsync hands the map to its callback, so map may stay null until the looper runs;
        // the wait below covers that.
        fragment().requireView().findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        // A null shouldZoomMap makes the comparison false, so the wait goes on until it exists and
        // holds no true value.
        idleUntil { map?.style != null && fragment().mapViewModelNew.shouldZoomMap?.containsValue(true) == false }
        return map!!
    }

    private fun MapboxMap.featuresAt(point: LatLng): List<Feature> = queryRenderedFeatures(projection.toScreenLocation(point))

    private fun MapboxMap.guidsAt(vararg points: LatLng) =
        points.flatMap { featuresAt(it) }.map { it.getNumberProperty("guid").toLong() }.toSet()

    private fun clickMenuItem(title: String) {
        // The item is matched by its exact title, and first throws if no item has it.
        val item = (0 until fragment().menu!!.size()).map { fragment().menu!!.getItem(it) }.first { it.title == title }
        // The click goes through the activity's shadow by item id, and idling the main looper
        // afterwards lets the dialog or refresh it starts get going.
        shadowOf(activity).clickMenuItem(item.itemId)
        ShadowLooper.idleMainLooper()
    }

    private fun <T : View> View.find(type: Class<T>, text: String): T? = when {
        // This is a depth-first search that returns the first view of the type whose text equals
        // text; views that are not TextViews never match, and child order decides between equal
        // texts.
        type.isInstance(this) && (this as? android.widget.TextView)?.text?.toString() == text -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type, text) }
        else -> null
    }

    /** The dialog's row of [text], once the dialog's list has laid it out. */
    private fun <T : View> dialogRow(tag: String, type: Class<T>, text: String): T {
        var row: T? = null
        idleUntil {
            // The dialog is looked up again on every round, because it may not be added or shown
            // yet, and its decor view is searched only once it exists.
            val dialog = fragment().childFragmentManager.findFragmentByTag(tag) as? androidx.fragment.app.DialogFragment
            row = dialog?.dialog?.window?.decorView?.find(type, text)
            row != null
        }
        return row!!
    }

    @Test
    fun mapSectionShowsItsItemsZoomedToThem() {
        val map = start(3)
        // Both markers are found, and nothing else drawn at these points carries another guid.
        assertEquals(setOf(301L, 302L), map.guidsAt(bridge, viewpoint))
        val view = fragment().requireView().findViewById<MapView>(R.id.mapView)
        assertTrue(view.width > 0)
        // Each point projects inside the map view's bounds, which shows that the camera has fitted
        // both markers into view.
        listOf(bridge, viewpoint).map { map.projection.toScreenLocation(it) }.forEach {
            assertTrue("$it", it.x in 0f..view.width.toFloat() && it.y in 0f..view.height.toFloat())
        }
        assertTrue(map.cameraPosition.zoom > 12)
    }

    @Test
    fun filterButtonOpensTheMapFilterAndAToggleChangesTheMarkersOfTheSection() {
        val map = start(3)
        // the user moves the map: later marker changes don't zoom again
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(viewpoint, 15.0))
        clickMenuItem(activity.getString(R.string.filter))
        dialogRow(FILTER_DIALOG, CompoundButton::class.java, "Příroda").performClick()
        // Waiting for the exact set avoids asserting while the markers from before the filter are
        // still drawn.
        idleUntil { map.guidsAt(bridge, viewpoint) == setOf(301L) }
        assertEquals(setOf(301L), map.guidsAt(bridge, viewpoint))
        // The target is still the point the test moved to, so the marker change did not move the
        // camera.
        assertEquals(viewpoint, map.cameraPosition.target)
        // kept for the section: its map opened again shows the same
        val first = fragment()
        // Navigating by URL creates a new map fragment, and awaitMap is given the old one so that
        // it waits for the replacement.
        activity.navigator.navigateToSection(db.sectionDao().loadFullByUrl("cityguide://map")!!)
        val again = awaitMap(first)
        assertEquals(setOf(301L), again.guidsAt(bridge, viewpoint))
    }

    @Test
    fun parkingDataRefreshFromTheToolbar() {
        val map = start(8)
        val parkingLot = LatLng(49.31, 14.15)
        idleUntil { map.featuresAt(parkingLot).firstOrNull()?.getStringProperty("parking") == "12/40" }
        // single also checks that exactly one feature is drawn at the lot.
        assertEquals("12/40", map.featuresAt(parkingLot).single().getStringProperty("parking"))
        // The handler for the parking path is replaced after the first load, so only a fresh
        // request made by the refresh can bring 3/40.
        server.handle("/parking.json") { ContentServer.Response(200, """[{"guid": 801, "value": "3/40"}]""") }
        clickMenuItem(activity.getString(R.string.refresh))
        idleUntil { map.featuresAt(parkingLot).firstOrNull()?.getStringProperty("parking") == "3/40" }
        assertEquals("3/40", map.featuresAt(parkingLot).single().getStringProperty("parking"))
    }

    @Test
    fun layerAndStyleFiltersApply() {
        val map = start(3)
        assertTrue(map.style!!.uri.endsWith("/styles/streets.json"))
        assertEquals(Property.VISIBLE, map.style!!.getLayer("zones")!!.visibility.value)
        fragment().requireView().findViewById<View>(R.id.mapLayersButton).performClick()
        // Clicking Placené zóny in the layers dialog turns the zones layer's visibility from
        // visible to none.
        dialogRow(FILTER_DIALOG_FINAL, CompoundButton::class.java, "Placené zóny").performClick()
        idleUntil { map.style!!.getLayer("zones")!!.visibility.value == Property.NONE }
        assertEquals(Property.NONE, map.style!!.getLayer("zones")!!.visibility.value)

        // The layers and style dialogs share one tag, so the first is dismissed and the looper
        // idled before the style button; otherwise dialogRow could search the old dialog.
        fragment().childFragmentManager.findFragmentByTag(FILTER_DIALOG_FINAL)!!.let { (it as androidx.fragment.app.DialogFragment).dismiss() }
        ShadowLooper.idleMainLooper()
        fragment().requireView().findViewById<View>(R.id.mapStyleButton).performClick()
        dialogRow(FILTER_DIALOG_FINAL, CompoundButton::class.java, "Letecká").performClick()
        // The wait needs both the aerial style and a marker at the bridge, because the markers may
        // not yet be drawn when the style URI changes.
        idleUntil { map.style?.uri?.endsWith("/styles/aerial.json") == true && map.guidsAt(bridge).isNotEmpty() }
        // the new style has the markers and the layer filter again
        assertEquals(setOf(301L), map.guidsAt(bridge))
        // The zones layer is still hidden after the style change, so the layer choice outlives the
        // style swap.
        assertEquals(Property.NONE, map.style!!.getLayer("zones")!!.visibility.value)
    }

    /** Starts the app on the deep link of the item [guid] and runs the click of its detail's button [text]. */
    private fun fromDetail(guid: Long, text: String, type: Class<*>): MapboxMap {
        launch(guid)
        // The detail screen is ready once its adapter model has rows.
        idleUntil { (screen() as? DetailFragment)?.w?.adapter?.model?.isNotEmpty() == true }
        (screen() as DetailFragment).w.adapter!!.model.toList().first {
            // The button is matched by class and by label, which is read from title for a
            // BasicButtonWidget and from text for a RoundedButtonWidget.
            type.isInstance(it) && ((it as? BasicButtonWidget)?.title ?: (it as? RoundedButtonWidget)?.text) == text
        }.onClickListener!!.onClick(View(activity))
        // The click listener is called with a bare View, and the map it leads to is awaited.
        return awaitMap()
    }

    @Test
    fun aTapOnAMarkerOpensItsItem() {
        val map = start(3)
        // The bridge point is projected to screen pixels, and a down and up event at that pixel
        // are dispatched as a tap on marker 301.
        val point = map.projection.toScreenLocation(bridge)
        fragment().requireView().findViewById<MapView>(R.id.mapView).let { view ->
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, point.x, point.y, 0)) }
        }
        idleUntil { screen() is DetailFragment }
        // The opened detail carries the tapped marker's guid in its ITEM_GUID argument.
        assertEquals(301L, (screen() as DetailFragment).requireArguments().getLong(DetailFragment.ITEM_GUID))
    }

    @Test
    fun showOnMapFromADetailShowsTheItem() {
        val museum = LatLng(49.309, 14.148)
        // The address button of item 102 opens the map on that item.
        val map = fromDetail(102, "Velké náměstí 114", BasicButtonWidget::class.java)
        assertEquals(setOf(102L), map.guidsAt(museum))
        // The camera target equals the museum point, so the map is centred on the item it was
        // asked to show.
        assertEquals(museum, map.cameraPosition.target)
    }

    @Test
    fun gpxTrackFromADetailIsShown() {
        // The show-on-map button of item 301 is matched by the app's string resource rather than
        // by a literal.
        val map = fromDetail(301, org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.show_on_map), RoundedButtonWidget::class.java)
        // The track source is filled after the map is ready, so the wait polls its features.
        idleUntil { map.style?.getSourceAs<GeoJsonSource>("track")?.querySourceFeatures(null)?.isNotEmpty() == true }
        val line = map.style!!.getSourceAs<GeoJsonSource>("track")!!.querySourceFeatures(null).single()
        assertEquals(4, (line.geometry() as LineString).coordinates().size)
        // zoomed to the whole track
        val view = fragment().requireView()
        // A second point far from the bridge must also project inside the view, so the camera fits
        // the whole track and not a single point.
        listOf(bridge, LatLng(49.3150, 14.1350)).map { map.projection.toScreenLocation(it) }.forEach {
            assertTrue("$it", it.x in 0f..view.width.toFloat() && it.y in 0f..view.height.toFloat())
        }
    }

    @Test
    fun aFailedMapLoadIsLoggedAndTheScreenStaysUsable() {
        // The streets style is made to fail, so the map never gets a style.
        server.fail("/styles/streets.json")
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // System.out is swapped for a buffer so the printed message can be read, and finally puts
        // the original stream back even if the wait throws.
        System.setOut(PrintStream(out, true))
        try {
            // launch is used instead of start, because awaitMap would wait for a style that never
            // loads.
            launch(3)
            idleUntil { out.toString().contains("addOnDidFailLoadingMapListener") }
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().contains("addOnDidFailLoadingMapListener"))
        clickMenuItem(activity.getString(R.string.filter))
        // The filter dialog still opens with its rows, so the screen stays usable without a map
        // style.
        assertNotNull(dialogRow(FILTER_DIALOG, CompoundButton::class.java, "Památky"))
    }

    companion object {
        /**
         * These are the tags of the two dialogs: the one the filter menu opens, and the one that
         * the layers and style buttons share.
         */
        const val FILTER_DIALOG = SectionMapFragment.FILTER_DIALOG_TAG
        const val FILTER_DIALOG_FINAL = cz.jalmevel.cityguide.filters.FilterHelper.DIALOG_TAG
    }
}
