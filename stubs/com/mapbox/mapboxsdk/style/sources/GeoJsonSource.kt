/*
 * STAND-IN for Mapbox's sources (Source, GeoJsonSource): a style's source keeps its GeoJSON features (real
 * com.mapbox.geojson classes) for the stand-in map's queries. See com/mapbox/mapboxsdk/Mapbox.kt for why the Maps SDK
 * stands in. Only the members that the app calls.
 */
package com.mapbox.mapboxsdk.style.sources

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.expressions.Expression

abstract class Source(val id: String)

class GeoJsonSource @JvmOverloads constructor(id: String, features: FeatureCollection? = null) : Source(id) {

    private var features: List<Feature> = features?.features().orEmpty()

    fun setGeoJson(features: FeatureCollection?) {
        this.features = features?.features().orEmpty()
    }

    /** The source's features; the stand-in takes no filter (null). */
    fun querySourceFeatures(filter: Expression?): List<Feature> = features
}
