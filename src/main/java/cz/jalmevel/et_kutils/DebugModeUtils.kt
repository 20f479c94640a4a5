/*
 * Keeps one boolean debug flag in the default shared preferences, and DevPrefs reads it through
 * appContext. The flag is off until it is set.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.preference.PreferenceManager

/** The hidden debug switch, kept in the default preferences. */
object DebugModeUtils {
    private const val KEY = "cz.jalmevel.et_kutils.DEBUG_MODE"

    fun getDebugMode(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false)

    fun setDebugMode(on: Boolean, context: Context) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // the next read already sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, on).apply()
    }
}

object DevPrefs {
    /** Debug mode is on (switched with the version dialog). */
    val isDevOrDebug: Boolean
        get() = DebugModeUtils.getDebugMode(appContext)
}
