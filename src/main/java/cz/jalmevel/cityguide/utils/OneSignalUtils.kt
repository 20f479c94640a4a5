package cz.jalmevel.cityguide.utils

import android.content.Context
import cz.jalmevel.et_kutils.appContext
import java.util.UUID

/**
 * STAND-IN (minimal, until the push service's own utils of issue 9): the device's id at the push service, which the
 * marketplace keeps as the creator of the user's items. Made once and kept in the app's preferences.
 */
object OneSignalUtils {

    private val prefs by lazy { appContext.getSharedPreferences("one_signal", Context.MODE_PRIVATE) }

    var id: String?
        get() = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { id = it }
        set(value) = prefs.edit().putString("id", value).apply()
}
