/*
 * Links the dev-mode screen opened from the version widget back to the app: saving restarts the
 * whole process, and toggling refreshes MainActivity's debug view.
 */
package cz.jalmevel.cityguide.fragment

import com.jakewharton.processphoenix.ProcessPhoenix

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.fragments.IDevModeDelegate

class VersionDevModeDelegate(private val fragment: SettingsFragment) : IDevModeDelegate {

    override fun devModeSaved() {
        ProcessPhoenix.triggerRebirth(appContext)
    }

    override fun devModeChanged(devMode: Boolean) {
        (fragment.activity as MainActivity).handleDebugView()
    }
}
