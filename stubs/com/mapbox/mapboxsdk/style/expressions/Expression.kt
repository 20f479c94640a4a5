/*
 * STAND-IN for Mapbox's style expressions: only `get(property)`, a feature's property, which the stand-in map reads
 * from the feature. See com/mapbox/mapboxsdk/Mapbox.kt for why the Maps SDK stands in.
 */
package com.mapbox.mapboxsdk.style.expressions

import com.mapbox.geojson.Feature

class Expression private constructor(private val property: String) {

    internal fun evaluate(feature: Feature): String? =
        feature.getProperty(property)?.takeIf { it.isJsonPrimitive }?.asString

    companion object {
        @JvmStatic
        fun get(key: String): Expression = Expression(key)
    }
}
