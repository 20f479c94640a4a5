/*
 * Reads the OneSignal user id on each access; it is null while no device state exists.
 */
package cz.jalmevel.cityguide.utils

import com.onesignal.OneSignal

/** The device's id at the push service, which the marketplace keeps as the creator of the user's items. */
object OneSignalUtils {

    val id: String?
        get() = OneSignal.getDeviceState()?.userId
}
