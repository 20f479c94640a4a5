/*
 * STAND-IN for Mapbox's MapView. The real view renders the map with a native library that doesn't load on the JVM
 * host; this one draws nothing. It holds the view's MapboxMap (handed out by getMapAsync), reports a style that failed
 * to load to its OnDidFailLoadingMapListeners, and turns a tap on the view into the map's click. Lifecycle calls are
 * accepted and do nothing. Only the members that the app calls.
 */
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String?)
    }

    private val map = MapboxMap(this)
    private val failureListeners = ArrayList<OnDidFailLoadingMapListener>()
    private var down: PointF? = null
    internal val mainHandler = Handler(Looper.getMainLooper())

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}

    fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        mainHandler.post { callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {
        failureListeners.add(listener)
    }

    internal fun didFailLoadingMap(message: String?) = failureListeners.toList().forEach { it.onDidFailLoadingMap(message) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> down = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> down?.takeIf { hypot(event.x - it.x, event.y - it.y) < ViewConfiguration.get(context).scaledTouchSlop }
                ?.let { map.onTap(PointF(event.x, event.y)) }
        }
        // Every touch is consumed but only a tap does anything; the real view also pans and zooms
        // the map by gestures.
        return true
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}
