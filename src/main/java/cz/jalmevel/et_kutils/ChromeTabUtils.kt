/*
 * Opens a web page in a Custom Tab whose toolbar takes the given colour.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

object ChromeTabUtils {
    /** Opens [url] in a Custom Tab with the toolbar in [toolbarColor]; from the app context without [activity]. */
    fun launch(url: String, toolbarColor: Int, activity: Activity? = null) {
        val tab = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).build())
            .build()
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added only when falling back to appContext.
        if (activity == null) tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tab.launchUrl(activity ?: appContext, Uri.parse(url))
    }
}
