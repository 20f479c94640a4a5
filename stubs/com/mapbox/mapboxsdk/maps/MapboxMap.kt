/*
 * STAND-IN for Mapbox's MapboxMap and Projection: the map's bookkeeping without the drawing. It keeps the camera,
 * loads a style (an http(s) style JSON is fetched for its layers; Mapbox's own `mapbox://` styles can't be had here and
 * load empty; a failed fetch goes to the MapView's failure listeners), projects between coordinates and view pixels in
 * Web Mercator (512 px tiles, as the real map), answers which rendered symbols lie under a point (their icon's box
 * around the point feature) and passes taps on to the click listeners. Only the members that the app calls.
 */
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.tan

class MapboxMap internal constructor(private val view: MapView) {

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    var cameraPosition = CameraPosition(LatLng(), 0.0)

    val projection = Projection(this, view)

    var style: Style? = null
        private set

    private val clickListeners = ArrayList<OnMapClickListener>()
    private var styleRequest = 0

    fun moveCamera(update: CameraUpdate) {
        update.getCameraPosition(this)?.let { cameraPosition = it }
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    /** Loads the style in the background; [callback] gets it when it has loaded (a newer setStyle drops it). */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded?) {
        style = null
        val request = ++styleRequest
        val uri = builder.uri.orEmpty()
        thread {
            val result = runCatching { Style.load(uri) }
            view.mainHandler.post {
                if (request != styleRequest) return@post
                result.onSuccess { style = it; callback?.onStyleLoaded(it) }
                    .onFailure { view.didFailLoadingMap(it.message ?: it.toString()) }
            }
        }
    }

    /** The features of the visible symbol layers (of [layerIds], or all) whose icon covers [coordinates], topmost first. */
    fun queryRenderedFeatures(coordinates: PointF, vararg layerIds: String): List<Feature> {
        val style = style ?: return emptyList()
        // Only SymbolLayers can match here, judged by the icon's box alone, with no text and no
        // collision check. The real map returns any rendered geometry of the listed layers, and
        // only the symbols it actually placed.
        return style.layers.reversed().filterIsInstance<SymbolLayer>()
            .filter { (layerIds.isEmpty() || it.id in layerIds) && it.visibility.value != Property.NONE }
            .flatMap { layer ->
                style.getSourceAs<GeoJsonSource>(layer.sourceId)?.querySourceFeatures(null).orEmpty().filter { feature ->
                    val point = feature.geometry() as? Point ?: return@filter false
                    val icon = layer.iconImage(feature)?.let { style.getImage(it) }
                    val half = max(MIN_HIT_PX, max(icon?.width ?: 0, icon?.height ?: 0) / 2f)
                    val screen = projection.toScreenLocation(LatLng(point.latitude(), point.longitude()))
                    abs(screen.x - coordinates.x) <= half && abs(screen.y - coordinates.y) <= half
                }
            }
    }

    internal fun onTap(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        clickListeners.toList().firstOrNull { it.onMapClick(latLng) }
    }

    companion object {
        const val MAX_ZOOM = 25.5
        private const val MIN_HIT_PX = 8f
    }
}

class Projection internal constructor(private val map: MapboxMap, private val view: MapView) {

    internal val density: Float get() = view.resources.displayMetrics.density
    internal val width: Int get() = view.width
    internal val height: Int get() = view.height
    private val worldSize: Double get() = TILE_SIZE * density * 2.0.pow(map.cameraPosition.zoom)

    /**
     * Only the camera's target and zoom count here; the real Projection also follows the map's
     * bearing and tilt.
     */
    fun toScreenLocation(latLng: LatLng): PointF {
        val center = map.cameraPosition.target
        return PointF(
            ((mercatorX(latLng.longitude) - mercatorX(center.longitude)) * worldSize + width / 2.0).toFloat(),
            ((mercatorY(latLng.latitude) - mercatorY(center.latitude)) * worldSize + height / 2.0).toFloat()
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val center = map.cameraPosition.target
        return LatLng(
            latitude(mercatorY(center.latitude) + (point.y - height / 2.0) / worldSize),
            longitude(mercatorX(center.longitude) + (point.x - width / 2.0) / worldSize)
        )
    }

    internal companion object {
        const val TILE_SIZE = 512.0
        fun mercatorX(longitude: Double) = (longitude + 180) / 360
        fun mercatorY(latitude: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / PI) / 2
        fun longitude(x: Double) = x * 360 - 180
        fun latitude(y: Double) = Math.toDegrees(2 * atan(exp((1 - 2 * y) * PI)) - PI / 2)
    }
}
