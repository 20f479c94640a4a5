/*
 * STAND-IN for Mapbox's geometry classes (LatLng, LatLngBounds): plain coordinates and their bounding box. See
 * com/mapbox/mapboxsdk/Mapbox.kt for why the Maps SDK stands in. Only the members that the app calls.
 */
package com.mapbox.mapboxsdk.geometry

/**
 * No range check here, whereas Mapbox's LatLng rejects a latitude outside -90 to 90.
 */
data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)

class LatLngBounds(val latNorth: Double, val lonEast: Double, val latSouth: Double, val lonWest: Double) {

    val center: LatLng get() = LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2)

    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(latLng: LatLng): Builder = apply { points.add(latLng) }

        fun build(): LatLngBounds = LatLngBounds(
            points.maxOf { it.latitude }, points.maxOf { it.longitude }, points.minOf { it.latitude }, points.minOf { it.longitude }
        )
    }
}
