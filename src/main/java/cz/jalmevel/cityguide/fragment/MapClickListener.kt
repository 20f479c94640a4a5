/*
 * Turns each map tap into a screen point and passes it to the fragment's icon handler.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PointF
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class MapClickListener(
    private val mapBoxMap: MapboxMap,
    private val fragment: SectionMapFragment
) : MapboxMap.OnMapClickListener {
    override fun onMapClick(point: LatLng): Boolean {
        val screenPoint: PointF = mapBoxMap.projection.toScreenLocation(point)

        fragment.handleClickIcon(screenPoint)
        // Returning true marks the click as consumed by this listener.
        return true
    }
}
