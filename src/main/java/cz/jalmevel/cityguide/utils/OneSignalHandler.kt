/*
 * Keeps a copy of the device's OneSignal tags. The copy is filled asynchronously on first use and
 * updated locally on every send, and the notification switches are read as bits of one numeric tag
 * in it.
 */
package cz.jalmevel.cityguide.utils

import com.onesignal.OneSignal

/**
 * The push categories of this device, kept as tags at the push service: a segment tag per category id ("1" subscribed,
 * "0" not), and the tag [NOTIF_TAG] whose bits are the switches of the notification groups (bit `bitIndex`).
 */
object OneSignalHandler {
    const val NOTIF_TAG = "notif"

    /** The device's tags (segment id → value) as last read from the push service or sent to it; null until known. */
    var subscribedValueSegments: Map<String, String>? = null
        private set

    init {
        OneSignal.getTags { tags ->
            subscribedValueSegments = tags?.keys()?.asSequence()?.associateWith { tags.optString(it) }
        }
    }

    fun subscribeStringSegment(key: String, value: String) {
        OneSignal.sendTag(key, value)
        // The local copy changes at once, without waiting for the service to confirm.
        subscribedValueSegments = subscribedValueSegments.orEmpty() + (key to value)
    }

    private val notifBits: Long
        get() = subscribedValueSegments?.get(NOTIF_TAG)?.toLongOrNull() ?: 0L

    /** Switches the category of bit [bitIndex] on or off. */
    fun notifCheck(bitIndex: Int, isChecked: Boolean) {
        val bit = 1L shl bitIndex
        // For example, tag "5" with bit 1 switched on gives "7", and with bit 0 switched off gives
        // "4". Until the tags are known, every bit counts as 0.
        subscribeStringSegment(NOTIF_TAG, (if (isChecked) notifBits or bit else notifBits and bit.inv()).toString())
    }

    fun isNotifChecked(bitIndex: Int): Boolean = notifBits and (1L shl bitIndex) != 0L
}
