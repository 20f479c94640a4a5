// Stand-in for the OneSignal push SDK (its 4.x API; not served here): only the members the app calls. There is no push
// service behind it: the device has no push user id until one is set (deviceUserId), is not subscribed until it has
// one, and keeps the tags sent to it and the push switch given to it (for this run of the app).
package com.onesignal

import org.json.JSONObject

object OneSignal {

    /** The push user id of this device, null until set. */
    @JvmStatic
    var deviceUserId: String? = null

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
