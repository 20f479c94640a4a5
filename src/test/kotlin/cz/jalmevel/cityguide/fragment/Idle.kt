/*
 * Drains the Robolectric main looper until done holds, trying 300 times about 20 ms apart and
 * returning silently on timeout.
 */
package cz.jalmevel.cityguide.fragment

import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [done] holds (the stub servers answer on other threads), for at most about six seconds. */
fun idleUntil(done: () -> Boolean) {
    repeat(300) {
        if (done()) return
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
