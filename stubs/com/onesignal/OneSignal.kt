// Stand-in for the OneSignal push SDK (its 4.x API; not served here): only the members the app calls. There is no push
// service behind it: the device has no push user id until one is set (deviceUserId).
package com.onesignal

object OneSignal {

    /** The push user id of this device, null until set. */
    @JvmStatic
    var deviceUserId: String? = null

    @JvmStatic
    fun getDeviceState(): OSDeviceState? = OSDeviceState(deviceUserId)
}

/** The device's push registration. */
class OSDeviceState(val userId: String?)
