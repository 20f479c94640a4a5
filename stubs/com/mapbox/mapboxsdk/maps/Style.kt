/*
 * STAND-IN for Mapbox's Style: a loaded map style's images, sources and layers (kept, not drawn). An http(s) style
 * JSON is fetched for its layers (`layers[].id`, `layers[].layout.visibility`); Mapbox's own `mapbox://` styles can't be
 * had here and load with no layers. Only the members that the app calls.
 */
package com.mapbox.mapboxsdk.maps

import android.graphics.Bitmap
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.Source
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class Style private constructor(val uri: String) {

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    private val images = HashMap<String, Bitmap>()
    private val sources = LinkedHashMap<String, Source>()
    private val layerList = ArrayList<Layer>()

    val layers: List<Layer> get() = layerList.toList()

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getImage(id: String): Bitmap? = images[id]

    fun addSource(source: Source) {
        // A duplicate id throws IllegalStateException here; the real Style throws
        // CannotAddSourceException.
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(sourceId: String): T? = sources[sourceId] as? T

    fun addLayer(layer: Layer) {
        // A duplicate id throws IllegalStateException here; the real Style throws
        // CannotAddLayerException.
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList.add(layer)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    companion object {
        const val MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11"

        internal fun load(uri: String): Style = Style(uri).apply {
            if (!uri.startsWith("http://") && !uri.startsWith("https://")) return@apply
            val connection = URL(uri).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != 200) throw IOException("Loading $uri failed: HTTP ${connection.responseCode}")
                val json = JSONObject(connection.inputStream.bufferedReader().readText())
                val layers = json.optJSONArray("layers")
                for (i in 0 until (layers?.length() ?: 0)) {
                    val layer = layers!!.getJSONObject(i)
                    // A fetched layer is a plain Layer with no source, never a SymbolLayer, so
                    // queries skip it; the real style builds typed layers.
                    layerList.add(Layer(layer.getString("id")).apply {
                        layer.optJSONObject("layout")?.optString("visibility")?.takeIf { it.isNotEmpty() }
                            ?.let { setProperties(PropertyFactory.visibility(it)) }
                    })
                }
            } finally {
                connection.disconnect()
            }
        }
    }
}
