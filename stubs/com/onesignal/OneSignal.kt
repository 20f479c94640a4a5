// Stand-in for the OneSignal push SDK (its 4.x API; not served here): only the members the app calls. There is no push
// service behind it: initialising it registers the device under an id made at random once and kept in the app's
// preferences (a test may set deviceUserId); the device is not subscribed without one, and the stand-in keeps the tags
// sent to it and the push switch given to it (for this run of the app).
package com.onesignal

import android.content.Context
import org.json.JSONObject
import java.util.UUID

object OneSignal {

    /** The push user id of this device, null until the SDK is initialised (or a test sets it). */
    @JvmStatic
    var deviceUserId: String? = null

    /** Registers the device: the id kept from an earlier start, else a new one. */
    @JvmStatic
    fun initWithContext(context: Context) {
        val prefs = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE)
        deviceUserId = prefs.getString("userId", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("userId", it).apply() }
    }

    private var pushDisabled = false
    private val tags = LinkedHashMap<String, String>()

    @JvmStatic
    fun getDeviceState(): OSDeviceState? = OSDeviceState(deviceUserId, deviceUserId != null && !pushDisabled)

    /** Turns the push messages of this device off (true) or on again. */
    @JvmStatic
    fun disablePush(disable: Boolean) {
        pushDisabled = disable
    }

    @JvmStatic
    fun sendTag(key: String, value: String) {
        // getTags hands these back at once on the calling thread. The real SDK's getTags fetches
        // them from OneSignal and answers later on a background thread.
        tags[key] = value
    }

    /** Hands the device's tags to [handler]. */
    @JvmStatic
    fun getTags(handler: OSGetTagsHandler) = handler.tagsAvailable(JSONObject(tags.toMap()))

    fun interface OSGetTagsHandler {
        fun tagsAvailable(tags: JSONObject?)
    }
}

/** The device's push registration. */
class OSDeviceState(val userId: String?, val isSubscribed: Boolean = false)
