/*
 * Dialog with one switch per location listed in the configuration's localized notification
 * settings. Each switch is on when its location is in the saved preference set. loadData calls
 * showData to fill the adapter. Toggling a switch adds the location to that set or removes it,
 * saves the set and calls topic with the location. initDialog wraps the list in an AlertDialog
 * whose OK button only closes it.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

class SettingsLocalizedNotifDialogFragment : MyBaseDynamicWidgetDialogFragment() {

    var delegate: ISettingsLocalizedNotifDialogFragment? = null

    companion object {

        fun newInstance(): SettingsLocalizedNotifDialogFragment {
            return SettingsLocalizedNotifDialogFragment()
        }
    }

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        // Needs the fragment to be attached, since activity is asserted non-null.
        return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
    }

    override fun loadData() {
        super.loadData()
        showData()
    }

    fun showData() {
        val list = MyDynamicWidgetListModel()
        // One set is read per showData call and shared by every switch's listener, so each save
        // writes the changes made by all of them.
        val set = CityguidePrefs.getLocalizedNotif()
        c.notifications?.localizedNotification?.locations?.forEach {
            val widget = SwitchWidget()
            // A null location shows an empty title.
            widget.title = it ?: ""
            // A null set shows the switch off, and a null location is looked up as it is.
            widget.checked = set?.contains(it) == true
            widget.backgroundColor = getETColor(appContext, R.color.primaryEtColor)
            widget.setOnCheckedChange { isChecked ->
                it ?: return@setOnCheckedChange
                set ?: return@setOnCheckedChange

                // The contains checks make repeats no-ops: checking a location already in the set
                // adds nothing.
                if (isChecked && !set.contains(it)) {
                    set.add(it)
                } else if (!isChecked && set.contains(it)) {
                    set.remove(it)
                }
                // Saved after every handled toggle, even when the set did not change.
                CityguidePrefs.setLocalizedNotif(set)

                // Called for both on and off toggles, with the location only.
                topic(it)
            }
            list.add(widget)
        }
        // Nothing is shown when there is no adapter.
        adapter?.updateData(list)
    }

    override fun initDialog(layout: View): Dialog {
        return AlertDialog.Builder(activity!!)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(cz.jalmevel.et_kutils.R.string.ok) { _, _ -> }
                .create()
    }
}
