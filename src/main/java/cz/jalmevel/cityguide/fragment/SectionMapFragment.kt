/*
 * Runs a Mapbox map whose markers, GPX track and parking texts come from MapViewModelNew.
 * onCreateView makes the MapView, which then receives every lifecycle call of the fragment.
 * onMapReady restores the saved camera and loads a style, and each loaded style receives the layer
 * visibilities, the marker sources and the track. The first style load of a view attaches the
 * marker and track observers, and logic() draws and zooms; later loads, such as after a style
 * change, redraw from the current values. onDestroyView saves the camera and resets the per-view
 * state, so the next view starts over.
 */
package cz.jalmevel.cityguide.fragment

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.graphics.drawable.RotateDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.FilterHelper
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.filters.FilterUsage
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.viewModel.MapViewModelNew
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import org.xmlpull.v1.XmlPullParser
import timber.log.Timber
import java.io.File

/**
 * The map of a section's items, or of given items (a detail's place, or the child places of a route): the items as
 * markers, zoomed to once; a tap on a marker opens its item; a GPX track as a line; the parking data of PARKING_URL
 * as the markers' texts, reloaded by the toolbar's refresh button (SHOW_REFRESH_BUTTON); the marker filter from the
 * toolbar; the section's layer and style filters from the buttons on the map.
 */
class SectionMapFragment : BaseDynamicWidgetFragmentV2() {

    /** The toolbar's refresh icon, turning while the parking data loads. */
    class RefreshAnimator {
        /**
         * A black refresh icon wrapped in a RotateDrawable that turns with its level. It is null
         * when getETDrawable gives no icon, and then start and stop do nothing.
         */
        val refreshDrawable: Drawable? = getETDrawable(cz.jalmevel.et_kutils.appContext, R.drawable.ic_refresh, Color.BLACK)
            ?.let { icon -> RotateDrawable().apply { drawable = icon; fromDegrees = 0f; toDegrees = 360f } }
        private val rotation = refreshDrawable?.let {
            // The level runs over the drawable's full 0 to 10000 range, so each second is one full
            // turn, repeated until cancelled.
            ObjectAnimator.ofInt(it, "level", 0, 10000).apply { repeatCount = ValueAnimator.INFINITE; duration = 1000 }
        }

        fun start() = rotation?.start()

        fun stop() {
            rotation?.cancel()
            refreshDrawable?.level = 0
        }
    }

    val mapViewModelNew: MapViewModelNew by viewModels()
    val animator = RefreshAnimator()
    /**
     * The GPX file that drawTrack reads. logic() zooms again whenever it differs from
     * mapViewModelNew.zoomedTrack.
     */
    var trackPath: String? = null

    private var mapView: MapView? = null
    private var mapboxMap: MapboxMap? = null
    private var style: Style? = null
    /** The style to show, and the one the map was last given. */
    private var styleUri: String? = null
    private var loadingUri: String? = null
    /**
     * Kept so applyLayers can reapply the layer filter to every newly loaded style.
     */
    private var layerTree: FilterTree? = null
    /**
     * True once this view has attached the marker and track observers. It is reset in
     * onDestroyView, so the next view attaches them again.
     */
    private var observingMarkers = false
    /**
     * Keys of the marker sections whose source and layer exist in the current style. Cleared with
     * each new style, so they are added again.
     */
    private val symbolSources = HashSet<String>()
    private val menuObserver = MenuItemsObserver(this)

    /**
     * Null when the key is missing, which marks a map of given items. getLong alone would give 0.
     */
    private val sectionGuid: Long? get() = arguments?.takeIf { it.containsKey(SECTION_GUID) }?.getLong(SECTION_GUID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        args.getString(TITLE)?.let { sectionTitle = it }
        sectionColor = args.getInt(COLOR, sectionColor)
        val guid = sectionGuid
        // Only a section map observes the style filter, so a map of given items gets the street
        // style here.
        if (guid != null) {
            mapViewModelNew.sectionGuid.value = guid
            viewModel.mapSectionGuid.value = guid
        } else {
            @Suppress("UNCHECKED_CAST")
            mapViewModelNew.givenItems.value = (args.getSerializable(ITEMS) as? ArrayList<ItemFull>).orEmpty()
            styleUri = Style.MAPBOX_STREETS
        }
        args.getString(GPX_PATH)?.let { mapViewModelNew.gpxPath.value = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Mapbox is initialised before the layout holding the MapView is inflated.
        Mapbox.getInstance(requireContext(), getString(R.string.mapbox_access_token))
        val view = inflater.inflate(R.layout.fragment_section_map, container, false)
        mapView = view.findViewById<MapView>(R.id.mapView).apply {
            onCreate(savedInstanceState)
            addOnDidFailLoadingMapListener(MapLoadFailureListener)
            // The map arrives later, so mapboxMap and style stay null until then and the drawing
            // methods return early.
            getMapAsync(OnMapReadyCallback { onMapReady(it) })
        }
        view.findViewById<View>(R.id.mapLayersButton).setOnClickListener { showFilterDialog(FilterUsage.MAPBOX_LAYER) }
        view.findViewById<View>(R.id.mapStyleButton).setOnClickListener { showFilterDialog(FilterUsage.MAPBOX_STYLE) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapViewModelNew.filters?.observe(viewLifecycleOwner, menuObserver)
        mapViewModelNew.filters?.observe(viewLifecycleOwner, EmptyFilterObserver)
        mapViewModelNew.items.observe(viewLifecycleOwner, ParkingDataObserver(this))
        // New parking data stops the icon and rewrites the markers' texts without reloading
        // images.
        mapViewModelNew.parkingSpots.observe(viewLifecycleOwner, Observer {
            animator.stop()
            refreshSymbolSources(false)
        })
        // The layer and style filters belong to a section, so a map of given items stops here.
        if (sectionGuid == null) return
        viewModel.layerFilterTree.observe(viewLifecycleOwner, Observer { tree ->
            view.findViewById<View>(R.id.mapLayersButton).visible(tree != null)
            layerTree = tree
            applyLayers()
        })
        viewModel.styleFilterTree.observe(viewLifecycleOwner, Observer { tree ->
            view.findViewById<View>(R.id.mapStyleButton).visible(tree != null)
            // The first selected style is used unless it is blank. No tree, no selection or a
            // blank first value gives the street style.
            showStyle(tree?.getSelectedValueForMapStyles()?.firstOrNull()?.takeIf { it.isNotBlank() } ?: Style.MAPBOX_STREETS)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        mapViewModelNew.filters?.value?.let { menuObserver.onChanged(it) }
    }

    private fun showFilterDialog(usage: FilterUsage) =
        sectionGuid?.let { FilterHelper.showFilterDialog(it, sectionColor, childFragmentManager, usage) }

    private fun onMapReady(map: MapboxMap) {
        mapboxMap = map
        // Restores the camera saved in onDestroyView, for example after coming back from a
        // marker's detail.
        mapViewModelNew.camera?.let { map.cameraPosition = it }
        map.addOnMapClickListener(MapClickListener(map, this))
        // Loads a style asked for before the map was ready, such as the street style of a
        // given-items map.
        styleUri?.let { showStyle(it) }
    }

    private fun showStyle(uri: String) {
        styleUri = uri
        val map = mapboxMap ?: return
        // The same uri twice, such as a style tree reposting its selection, doesn't reload the
        // style.
        if (loadingUri == uri) return
        loadingUri = uri
        // Both belong to the old style, so they are dropped. Until onStyleLoaded, the drawing
        // methods return early.
        style = null
        symbolSources.clear()
        map.setStyle(Style.Builder().fromUri(uri), Style.OnStyleLoaded { onStyleLoaded(it) })
    }

    private fun onStyleLoaded(loaded: Style) {
        style = loaded
        applyLayers()
        // On later loads the observers already exist, so the markers, with their images, and the
        // track are redrawn here.
        if (observingMarkers) {
            refreshSymbolSources(true)
            drawTrack()
            return
        }
        observingMarkers = true
        mapViewModelNew.markers.observe(viewLifecycleOwner, ZoomShouldObserver(this))
        mapViewModelNew.trackPath.observe(viewLifecycleOwner, TrackPathObserver(this))
    }

    /** The style's layers that the layer filter names, shown or hidden as it says. */
    private fun applyLayers() {
        val style = style ?: return
        // Layers that the tree doesn't name, or that the style lacks, keep their visibility.
        layerTree?.getValuesForMapLayers()?.forEach { (layer, shown) ->
            style.getLayer(layer)?.setProperties(PropertyFactory.visibility(if (shown) Property.VISIBLE else Property.NONE))
        }
    }

    /**
     * Draws the markers and the track, and zooms to them all while a section's markers wait for their first zoom
     * (mapViewModelNew.shouldZoomMap) or the track is new.
     */
    fun logic() {
        if (style == null) return
        refreshSymbolSources(true)
        val track = drawTrack()
        // A true left in shouldZoomMap causes a zoom, and so does a new track path; with neither,
        // the camera stays. zoomedTrack lives in the view model, so a new view doesn't zoom to the
        // same track again.
        if (mapViewModelNew.shouldZoomMap?.containsValue(true) == true || trackPath != mapViewModelNew.zoomedTrack) {
            mapViewModelNew.zoomedTrack = trackPath
            val markers = mapViewModelNew.markers.value.orEmpty().values.flatten().map { LatLng(it.latitude!!, it.longitude!!) }
            zoomTo(markers + track)
        }
    }

    private fun zoomTo(points: List<LatLng>) {
        val map = mapboxMap ?: return
        // Counted after distinct, so markers that are all at one place zoom like a single marker.
        when (points.distinct().size) {
            0 -> return
            1 -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.first(), SINGLE_POINT_ZOOM))
            else -> map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().apply { points.forEach { include(it) } }.build(), PADDING_PX)
            )
        }
    }

    /**
     * Puts the markers into the style: a source and a symbol layer for each section's markers, with the item's icon
     * (registered as the style's image when [reloadImages]) and its parking data as the text.
     */
    fun refreshSymbolSources(reloadImages: Boolean) {
        val style = style ?: return
        val markers = mapViewModelNew.markers.value ?: return
        val spots = mapViewModelNew.parkingSpots.value.orEmpty()
        (markers.keys + symbolSources).forEach { key ->
            val items = markers[key].orEmpty()
            // A missing iconUrl becomes the empty key. Images the style already has are not added
            // again.
            if (reloadImages) items.map { it.iconUrl.orEmpty() }.distinct().filter { style.getImage(it) == null }
                .forEach { style.addImage(it, Icon(it).drawable.toBitmap()) }
            // Each section gets a source and a layer with the id markers-<key>. A key still in
            // symbolSources but gone from markers gets an empty list, which clears its markers.
            val id = SOURCE_PREFIX + key
            val source = style.getSourceAs<GeoJsonSource>(id) ?: GeoJsonSource(id).also {
                style.addSource(it)
                // The layer takes each feature's icon and parking properties. Overlap is allowed,
                // so markers close together are all drawn.
                style.addLayer(SymbolLayer(id, id).withProperties(
                    PropertyFactory.iconImage(Expression.get(ICON)),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.textField(Expression.get(PARKING))
                ))
                symbolSources.add(key)
            }
            // Parking text is looked up by the item's guid. Items without data get an empty text.
            source.setGeoJson(FeatureCollection.fromFeatures(items.map { it.toFeature(spots[it.guid]) }))
        }
    }

    /**
     * Mapbox points take longitude first, and both coordinates must be present.
     */
    private fun Item.toFeature(parking: String?) = Feature.fromGeometry(Point.fromLngLat(longitude!!, latitude!!)).apply {
        addNumberProperty(GUID, guid)
        addStringProperty(ICON, iconUrl.orEmpty())
        addStringProperty(PARKING, parking.orEmpty())
    }

    /** The track of [trackPath] as a line in the section's colour; returns its points. */
    private fun drawTrack(): List<LatLng> {
        val style = style ?: return emptyList()
        // No path, an unreadable file or no points give an empty list.
        val points = trackPath?.let { readGpx(it) }.orEmpty()
        // A line needs at least 2 points. With fewer, the track source is emptied.
        val line = if (points.size < 2) emptyList() else listOf(Feature.fromGeometry(LineString.fromLngLats(points)))
        val source = style.getSourceAs<GeoJsonSource>(TRACK) ?: GeoJsonSource(TRACK).also {
            style.addSource(it)
            style.addLayer(LineLayer(TRACK, TRACK).withProperties(PropertyFactory.lineColor(sectionColor), PropertyFactory.lineWidth(4f)))
        }
        source.setGeoJson(FeatureCollection.fromFeatures(line))
        return points.map { LatLng(it.latitude(), it.longitude()) }
    }

    /** The track and route points of a GPX file. */
    private fun readGpx(path: String): List<Point> = try {
        File(path).inputStream().use { input ->
            val parser = Xml.newPullParser().apply { setInput(input, null) }
            val points = ArrayList<Point>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only trkpt and rtept elements count; other elements, such as wpt, are skipped.
                if (parser.eventType == XmlPullParser.START_TAG && (parser.name == "trkpt" || parser.name == "rtept"))
                    // A point without lat or lon, or with a value that isn't a number, ends in the
                    // catch, which drops the whole track.
                    points.add(Point.fromLngLat(parser.getAttributeValue(null, "lon").toDouble(), parser.getAttributeValue(null, "lat").toDouble()))
            }
            points
        }
    } catch (e: Exception) {
        Timber.e(e, "GPX track $path")
        emptyList()
    }

    /** Opens the item of the marker at the tapped point (its detail without the buttons that lead back to a map). */
    fun handleClickIcon(screenPoint: PointF) {
        val map = mapboxMap ?: return
        // Only the marker layers are queried, so taps on the track or the base map open nothing.
        val layers = symbolSources.map { SOURCE_PREFIX + it }.toTypedArray()
        if (layers.isEmpty()) return
        // The topmost feature's guid was stored as a number property, so it is read back with
        // toLong().
        val guid = map.queryRenderedFeatures(screenPoint, *layers).firstOrNull()?.getNumberProperty(GUID)?.toLong() ?: return
        // The item comes from items, not markers. A guid not found there opens nothing.
        val item = mapViewModelNew.items.value?.firstOrNull { it.guid == guid } ?: return
        navigator?.navigate(DetailFragment.newInstance(item, sectionColor = sectionColor, fromMap = true))
    }

    fun refreshParkingData() {
        // Only a map with PARKING_URL loads parking data. The icon spins until parkingSpots
        // changes.
        val url = arguments?.getString(PARKING_URL) ?: return
        animator.start()
        mapViewModelNew.loadParkingData(url)
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // The camera is saved while the map still exists, for the next view's onMapReady.
        mapboxMap?.let { mapViewModelNew.camera = it.cameraPosition }
        mapView?.onDestroy()
        mapView = null
        mapboxMap = null
        style = null
        loadingUri = null
        observingMarkers = false
        symbolSources.clear()
        animator.stop()
        super.onDestroyView()
    }

    companion object {
        const val PARKING_URL = "PARKING_URL"
        const val SHOW_REFRESH_BUTTON = "SHOW_REFRESH_BUTTON"
        const val SECTION_GUID = "SECTION_GUID"
        const val ITEMS = "ITEMS"
        const val TITLE = "TITLE"
        const val COLOR = "COLOR"
        const val GPX_PATH = "GPX_PATH"
        const val FILTER_DIALOG_TAG = "map_filter_dialog"

        /**
         * Prefix of each marker section's source and layer id, so key 5 gives markers-5.
         */
        private const val SOURCE_PREFIX = "markers-"
        private const val TRACK = "track"
        private const val GUID = "guid"
        private const val ICON = "icon"
        private const val PARKING = "parking"
        private const val SINGLE_POINT_ZOOM = 16.0
        private const val PADDING_PX = 64

        /** The map of a section: its url's `parking` parameter is the address of its parking data (with a refresh button). */
        fun newInstance(brief: SectionBrief) = SectionMapFragment().apply {
            // A parking parameter in the section's url becomes PARKING_URL and switches
            // SHOW_REFRESH_BUTTON on.
            val parking = brief.url?.let { Uri.parse(it).getQueryParameter("parking") }
            arguments = Bundle().apply {
                putLong(SECTION_GUID, brief.guid)
                brief.title?.let { putString(TITLE, it) }
                // A blank colour leaves COLOR out, so onCreate keeps the default section colour.
                brief.color.takeIf { it.isNotBlank() }?.let { putInt(COLOR, Color.parseColor("#$it")) }
                parking?.let { putString(PARKING_URL, it) }
                putBoolean(SHOW_REFRESH_BUTTON, parking != null)
            }
        }

        /** The map of the given items, with the GPX track of [gpxPath] if given. */
        fun newInstance(items: ArrayList<ItemFull>, title: String, color: Int, gpxPath: String? = null) = SectionMapFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ITEMS, items)
                putString(TITLE, title)
                putInt(COLOR, color)
                gpxPath?.let { putString(GPX_PATH, it) }
            }
        }
    }
}
