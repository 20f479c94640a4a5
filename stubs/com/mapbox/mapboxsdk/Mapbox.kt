/*
 * STAND-IN for Mapbox's Maps SDK entry point (com.mapbox.mapboxsdk.Mapbox). The real SDK draws with a native library
 * that doesn't load on the JVM host and needs an accounts library that isn't served; this stand-in keeps the access
 * token and nothing else. Only the members that the app calls.
 */
package com.mapbox.mapboxsdk

import android.content.Context

class Mapbox private constructor(val accessToken: String?) {
    companion object {
        private var instance: Mapbox? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, accessToken: String?): Mapbox =
            instance?.takeIf { it.accessToken == accessToken } ?: Mapbox(accessToken).also { instance = it }
    }
}
