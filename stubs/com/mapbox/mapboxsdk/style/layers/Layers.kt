/*
 * STAND-IN for Mapbox's style layers and their properties (Layer, SymbolLayer, LineLayer, Property, PropertyFactory,
 * PropertyValue): a layer keeps its source and its property values (visibility, icon, text, line) for the stand-in
 * map's queries; nothing is drawn. Only the members that the app calls.
 */
package com.mapbox.mapboxsdk.style.layers

import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.style.expressions.Expression

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T?)

object Property {
    const val VISIBLE = "visible"
    const val NONE = "none"
}

object PropertyFactory {
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
    @JvmStatic fun iconImage(expression: Expression) = PropertyValue("icon-image", expression)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun textField(expression: Expression) = PropertyValue("text-field", expression)
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
}

/**
 * Here a Layer is open and can be built from an id alone, as the style loader does; the real Layer
 * is abstract.
 */
open class Layer(val id: String) {
    private val properties = LinkedHashMap<String, PropertyValue<*>>()

    fun setProperties(vararg properties: PropertyValue<*>) = properties.forEach { this.properties[it.name] = it }

    @Suppress("UNCHECKED_CAST")
    val visibility: PropertyValue<String>
        get() = properties["visibility"] as? PropertyValue<String> ?: PropertyValue("visibility", Property.VISIBLE)

    /** The name of the icon image that the layer shows for [feature]. */
    internal fun iconImage(feature: Feature): String? = when (val value = properties["icon-image"]?.value) {
        is Expression -> value.evaluate(feature)
        else -> value as? String
    }
}

class SymbolLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { setProperties(*properties) }
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }
}
