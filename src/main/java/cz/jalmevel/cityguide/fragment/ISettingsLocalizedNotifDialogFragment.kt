package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.OneSignalHandler

/** The owner of a SettingsLocalizedNotifDialogFragment. */
interface ISettingsLocalizedNotifDialogFragment

/** Subscribes the push segment of the area [location] if it is among the chosen areas, else unsubscribes it. */
fun topic(location: String) =
    OneSignalHandler.subscribeStringSegment(location, if (location in CityguidePrefs.localizedNotif) "1" else "0")
