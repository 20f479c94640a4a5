/*
 * STAND-IN for Mapbox's camera classes (CameraPosition, CameraUpdate, CameraUpdateFactory): the camera's target and
 * zoom, and the updates that move it, fitting bounds into the map view in Web Mercator as the real map does. See
 * com/mapbox/mapboxsdk/Mapbox.kt for why the Maps SDK stands in. Only the members that the app calls.
 */
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Projection
import kotlin.math.log2
import kotlin.math.min

/**
 * Target and zoom only; Mapbox's CameraPosition also holds bearing and tilt.
 */
class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Double)

fun interface CameraUpdate {
    fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition?
}

object CameraUpdateFactory {

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate { CameraPosition(latLng, zoom) }

    /** The camera that shows the bounds with [padding] pixels around them, at the highest zoom that fits. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { map ->
        val west = Projection.mercatorX(bounds.lonWest)
        val east = Projection.mercatorX(bounds.lonEast)
        val north = Projection.mercatorY(bounds.latNorth)
        val south = Projection.mercatorY(bounds.latSouth)
        val tile = Projection.TILE_SIZE * map.projection.density
        val width = (map.projection.width - 2 * padding).coerceAtLeast(1) / tile
        val height = (map.projection.height - 2 * padding).coerceAtLeast(1) / tile
        val zoom = min(log2(width / (east - west)), log2(height / (south - north))).coerceAtMost(MapboxMap.MAX_ZOOM)
        CameraPosition(LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2)), zoom)
    }
}
