/*
 * Builds the notification settings rows by appending text, switch, button and separator widgets to
 * a MyDynamicWidgetListModel. Each category switch reads and writes one of three stores chosen by
 * its id: "$beacon" goes to BeaconScanUtils, "$all" to a shared-preferences boolean, and any other
 * id to OneSignal segments, where "1" means on. Because the read and the write for an id hit the
 * same store, a switch shows what it last saved. Localized categories keep one preferences boolean
 * each, and the area button label comes from CityguidePrefs.localizedNotif.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.Typeface
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.onesignal.OneSignal
import cz.jalmevel.beaconscan.BeaconScanUtils
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.widget.ExpandableNotificationWidget
import cz.jalmevel.cityguide.widget.RoundedButtonMap
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter

class NotificationUtils {
    companion object {

        /**
         * Lays out, for each push group, a big header and then one switch plus separator per
         * category. After that comes the localized section, if there is one. The adapter is used
         * only to redraw the list after an area is picked.
         */
        fun addNotificationsNew(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: Notifications, activity: FragmentActivity, sectionColor: Int) {
            // Read once here, so every switch starts from this snapshot. Later toggles change the
            // segments but not the switches already built.
            val subscribedValueSegments = OneSignalHandler.subscribedValueSegments
            // A null group still adds a header, because the missing name falls back to empty text.
            notifications.pushCategoryGroups?.forEach { group ->
                W.baseTextWidget(group?.groupName ?: "")
                    .apply {
                        textSizePx = etDimen(R.dimen.text_big)
                        // Marks the group title as a heading for accessibility services.
                        accessibilityIsHeader = true
                    }
                    .let { model.add(it) }

                group?.pushCategories?.forEach { category ->
                    val sharedPrefs = lazy { PreferenceManager.getDefaultSharedPreferences(activity) }
                    // Picks the initial state by id. For a segment id "news", the map {"news":"1"}
                    // gives true, while "0", a missing key or a null map gives false. A missing
                    // "$all" preference defaults to true, so notifications count as on until the
                    // user turns them off.
                    val enabled = when(category?.id) {
                        "\$beacon" -> BeaconScanUtils.getBeaconScanEnabled(appContext)
                        "\$all" -> sharedPrefs.value.getBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", true)
                        else -> subscribedValueSegments != null && subscribedValueSegments.containsKey(category?.id) && subscribedValueSegments[category?.id] == "1"
                    }
                    SwitchWidget()
                        .apply {
                            title = category?.name ?: ""
                            checked = enabled
                            backgroundColor = sectionColor
                            // The new state is saved as soon as the switch is toggled, into the
                            // store the initial value came from.
                            setOnCheckedChange { included: Boolean ->
                                when (category?.id) {
                                    "\$beacon" -> {
                                        if (included) {
                                            //scan for beacons
                                            if (activity is MainActivity) {
                                                // Turning the beacon option on only shows the
                                                // Bluetooth dialog when the host is MainActivity. If
                                                // the dialog fails, checkedFun = false turns the
                                                // switch back off.
                                                BeaconScanUtils.enableBluetoothDialogShow(activity, onSuccess = {
                                                    activity.requestPermissionAndShowMapWithAreaPicker()
                                                }, onFailed = {
                                                    checkedFun = false
                                                })
                                            }
                                        } else {
                                            //stop scanning for beacons
                                            BeaconScanUtils.stopBeaconScanning(activity)
                                        }
                                    }
                                    "\$all" -> {
                                        //enable or disable the OneSignal subscription
                                        OneSignal.disablePush(!included)
                                        // Stores the switch state itself, so true here means push
                                        // is enabled. This matches the default of true used when
                                        // reading.
                                        sharedPrefs.value?.edit {
                                            putBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", included)
                                        }
                                    }
                                    else -> {
                                        // Writes "1" or "0", the same encoding the initial check
                                        // compares against.
                                        OneSignalHandler.subscribeStringSegment(category?.id ?: "", if (included) "1" else "0")
                                    }
                                }
                            }
                        }
                        .let { model.add(it) }
                    // A separator follows every category switch.
                    W.separatorWidget().let { model.add(it) }
                }
            }
            // The localized section is skipped entirely when localizedNotification is null.
            notifications.localizedNotification?.let {  loc ->
                val sharedPrefs = lazy { PreferenceManager.getDefaultSharedPreferences(activity) }
                W.baseTextWidget(loc.name ?: "")
                    .apply {
                        textSizePx = etDimen(R.dimen.text_big)
                    }
                    .let { model.add(it) }
                RoundedButtonMap().apply {
                    setOnClickListener(View.OnClickListener {
                        // When the picker returns, the label is recomputed from the saved areas
                        // and the whole model is refreshed through the adapter.
                        FragmentAreaPicker.open(activity) {
                            text = getLocationButtonText()
                            model.updateAll(adapter)
                        }
                    })
                    text = getLocationButtonText()
                    // Fixed 46dp height across the full width, drawn as a white pill with a 1dp
                    // primary-colour outline.
                    heightPx = 46.dp
                    roundRadiusPx = 10f.dp
                    widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                    strokeWidthPx = 1.dp
                    fillColor = EtColorRes(R.color.white)
                    textColorRes = R.color.primaryEtColor
                    strokeColorRes = R.color.primaryEtColor
                    typeface = Typeface.NORMAL
                }.let { model.add(it) }
                // Each category's preference key is the prefix followed by the category id.
                // Categories with no stored value start checked because the default is true.
                loc.categories.forEach { lc ->
                    val checked = sharedPrefs.value.getBoolean("cz.jalmevel.OPT_LOCALIZED_NOTIFICATIONS." + lc?.id, true)
                    SwitchWidget()
                        .apply {
                            title = lc?.name ?: ""
                            this.checked = checked
                            backgroundColor = sectionColor
                            setOnCheckedChange {
                                // Saves the new state under the same key that was read for the
                                // initial value.
                                sharedPrefs.value?.edit { putBoolean("cz.jalmevel.OPT_LOCALIZED_NOTIFICATIONS." + lc?.id, it) }
                            }
                        }
                        .let { model.add(it) }
                    W.separatorWidget().let { model.add(it) }
                }


            }
        }

        /**
         * A grouped variant in which each push group becomes one expandable widget with zero
         * padding. The widget gets the current segment snapshot for its own switches. This variant
         * adds no localized section.
         */
        fun addNotificationsNew2(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: Notifications, activity: FragmentActivity, sectionColor: Int) {
            notifications.pushCategoryGroupsNew?.forEach {
                ExpandableNotificationWidget().apply {
                    pushCategoryGroup = it
                    paddingLeftPx=0
                    paddingTopPx=0
                    paddingBottomPx=0
                    paddingRightPx=0
                    subscribed = OneSignalHandler.subscribedValueSegments
                }.let { model.add(it) }
            }
        }
        /**
         * Joins the saved area names with ", ". For example, ["Centre", "Old Town"] gives "Centre,
         * Old Town". An empty list falls back to the select_area string. An empty first name keeps
         * the accumulator empty, so ["", "A"] gives "A".
         */
        fun getLocationButtonText(): String {
            return CityguidePrefs.localizedNotif.fold("") { acc, item ->
                if (acc.isEmpty()) {
                    acc + item
                } else {
                    "$acc, $item"
                }
            }.let {
                if (it.isEmpty()) {
                    appContext.getString(R.string.select_area)
                } else {
                    it
                }
            }
        }

        /**
         * A flat variant built from a map of category id to label. A null segment snapshot is
         * treated as empty, so every segment switch starts off. A null values map adds only the
         * trailing separator.
         */
        fun addNotifications(model: MyDynamicWidgetListModel, values: Map<String, String>?, activity: FragmentActivity, sectionColor: Int) {
            val subscribed = OneSignalHandler.subscribedValueSegments ?: emptyMap()
            values?.forEach { (key, value) ->
                addNotifCategory(key, value, model, subscribed, activity, sectionColor)
            }
            model.add(W.separatorWidget())
        }

        /**
         * Adds a separator before the switch, so the list alternates separator and switch and then
         * closes with the caller's final separator.
         */
        private fun addNotifCategory(key: String, value: String, model: MyDynamicWidgetListModel, subscribed: Map<String, String>, activity: FragmentActivity, sectionColor: Int) {
            W.separatorWidget().let { model.add(it) }
            val sharedPrefs = lazy { PreferenceManager.getDefaultSharedPreferences(activity) }
            // Same three-way choice as in addNotificationsNew, keyed by the map key instead of a
            // category object.
            val included = when(key) {
                "\$beacon" -> {
                    BeaconScanUtils.getBeaconScanEnabled(appContext)
                }
                "\$all" -> {
                    sharedPrefs.value.getBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", true)
                }
                else -> {
                    subscribed.containsKey(key) && subscribed[key] == "1"
                }
            }
            val widget = SwitchWidget()
                .apply {
                    title = value
                    checked = included
                    backgroundColor = sectionColor
                    setOnCheckedChange { included: Boolean ->
                        when (key) {
                            "\$beacon" -> {
                                if (included) {
                                    //scan for beacons
                                    if (activity is MainActivity) {
                                        // Unlike the grouped variant, a successful Bluetooth
                                        // dialog here calls onBluetoothEnabled instead of opening
                                        // the area picker.
                                        BeaconScanUtils.enableBluetoothDialogShow(activity, onSuccess = {
                                            activity.onBluetoothEnabled()
                                        }, onFailed = {
                                            checkedFun = false
                                        })
                                    }
                                } else {
                                    //stop scanning for beacons
                                    BeaconScanUtils.stopBeaconScanning(activity)
                                }
                            }
                            "\$all" -> {
                                //enable or disable the OneSignal subscription
                                OneSignal.disablePush(!included)
                                sharedPrefs.value?.edit {
                                    putBoolean("cz.jalmevel.OPT_OUT_NOTIFICATIONS", included)
                                }
                            }
                            else -> {
                                // The key is used directly as the segment name, with "1" for on
                                // and "0" for off.
                                OneSignalHandler.subscribeStringSegment(key, if (included) "1" else "0")
                            }
                        }
                    }
                }
            // The row is added only after its toggle callback is attached.
            model.add(widget)
        }
    }
}
