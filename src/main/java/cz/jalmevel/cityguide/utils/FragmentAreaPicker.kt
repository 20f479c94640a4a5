/*
 * Shows the area dialog for localized notifications and tells the caller when it closes, so the
 * caller can read the chosen areas again.
 */
package cz.jalmevel.cityguide.utils

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cz.jalmevel.cityguide.fragment.SettingsLocalizedNotifDialogFragment

/** The picker of the areas of the localized notifications (they are saved in CityguidePrefs.localizedNotif). */
object FragmentAreaPicker {
    const val TAG = "area_picker"

    /** Shows the picker; [onPicked] runs when it closes. */
    fun open(activity: FragmentActivity, onPicked: () -> Unit) {
        SettingsLocalizedNotifDialogFragment.newInstance().apply {
            // The callback runs on the dialog's ON_DESTROY, so it also runs when the dialog is
            // dismissed without a choice.
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) onPicked()
            })
        }.show(activity.supportFragmentManager, TAG)
    }
}
