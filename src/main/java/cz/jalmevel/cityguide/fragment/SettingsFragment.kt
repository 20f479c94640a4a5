/*
 * Builds the settings screen as a list of widgets. showData picks a data source from the fragment
 * arguments, and every emission from it rebuilds the whole model in addAllToModel. addAllToModel
 * walks the keys of c.settingsCategories.map and sends each key to one add* helper, which only
 * appends widgets. The button listeners start imports, clear the database or navigate. Imports
 * call showLoading first and hideLoading in their onFinished callback. The debug import list is
 * rebuilt on each click, so URLs saved through showEditDialog show up the next time it opens.
 */
package cz.jalmevel.cityguide.fragment

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NotificationUtils
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SettingsFragment : SectionWidgetFragment() {

    companion object {
        /**
         * Argument key for the section GUID. showData reads it with a default of -1, so an absent
         * key and a stored -1 are handled the same way.
         */
        const val SECTION_GUID = "SECTION_GUID"

        /**
         * Always attaches a bundle, even when empty. For example, newInstance(42) stores 42, while
         * newInstance() stores nothing and so takes the branch with no section.
         */
        fun newInstance(sectionGuid: Long? = null) = SettingsFragment().apply {
            val bundle = Bundle()
            if (sectionGuid != null) bundle.putLong(SECTION_GUID, sectionGuid)
            arguments = bundle
        }
    }

    /**
     * The sectionColor set here is later passed to the NotificationUtils helpers, so the
     * notification rows use this colour.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        sectionTitle = appContext.getString(R.string.settings)
        sectionColor = appContext.getETColor(R.color.primaryEtColor)

        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as? MainActivity)?.hideStatusBar(false)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun showData() {
        // arguments is non-null when built by newInstance, but the elvis still covers a fragment
        // created some other way.
        val sectionGuid = arguments?.getLong(SECTION_GUID, -1L) ?: -1L
        if (sectionGuid != -1L) {
            // zip pairs the section with the update URL: first is the section and second is the
            // URL, hence the swapped order in the addAllToModel call. Each emission rebuilds the
            // full list, so a changed URL or section replaces every widget.
            zip(db.sectionDao().loadFullByGuid(sectionGuid), CityguidePreparatorRepository().updateContentUrlLiveData)
            .observe(this, Observer {
                addAllToModel(it.second, it.first)
            })
        } else {
            // Without a section GUID, only the update URL drives the list, and the application
            // block shows no section item buttons.
            CityguidePreparatorRepository().updateContentUrlLiveData
            .observe(this, Observer {
                addAllToModel(it)
            })
        }
    }

    /**
     * Creates a fresh model on every call rather than editing the current one, so calling it
     * repeatedly never duplicates widgets.
     */
    fun addAllToModel(updateUrl: String?, section: SectionFull? = null) {
        val model = MyDynamicWidgetListModel()

        // Widget order follows the iteration order of this map, and keys with no matching branch
        // add nothing. Each value is cast with as?, so a value of an unexpected type reaches the
        // helper as null.
        c.settingsCategories.map.forEach { (key, value) ->
            when (key) {
                "verze" -> addVersion(model, updateUrl)
                "promo" -> addPromo(model)
                "notifikace_pisek" -> addNotificationsPisek(model, value as? Map<String, String>)

                "notifikace_new2" -> {
                    // The notifications helpers for "notifikace_new2" and "notifikace_new" also
                    // receive the adapter, unlike the others, which only fill the model.
                    addNotificationsNew2(model, w.adapter , value as? Notifications)
                }
                "notifikace_new" -> {
                    addNotificationsNew(model, w.adapter, value as? Notifications)
                }
                "notifikace" -> {
                    addNotifications(model, value as? Map<String, String>)
                }

                "cleandb" -> addCleanDbButton(model)
                "debug" -> addDebugButton(model, updateUrl)
                "aplikace" -> addApplication(model, section)
            }
        }

        // If the adapter is null, the built model is discarded.
        w.adapter?.updateData(model)
    }

    private fun addNotificationsPisek(model: MyDynamicWidgetListModel, values: Map<String, String>?) {}

    /**
     * The heading is added even when no activity is attached; only the rows from NotificationUtils
     * need the activity.
     */
    private fun addNotifications(model: MyDynamicWidgetListModel, values: Map<String, String>?) {
        val tv = W.baseTextWidget(appContext.getString(R.string.notifications)).apply {
            textSizePx = etDimen(R.dimen.text_big)
        }
        tv.accessibilityIsHeader = true
        model.add(tv)
        activity?.let {
            NotificationUtils.addNotifications(model, values, it, sectionColor)
        }
    }

    /**
     * Adds nothing, not even a heading, when detached or when the category value was missing or of
     * the wrong type.
     */
    private fun addNotificationsNew(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: Notifications?) {
        activity?.let {
            if (notifications != null) {
                NotificationUtils.addNotificationsNew(
                    model,
                    adapter,
                    notifications,
                    it,
                    sectionColor
                )
            }

        }
    }

    /**
     * Same guards as addNotificationsNew, but delegates to the new2 variant of NotificationUtils.
     */
    private fun addNotificationsNew2(model: MyDynamicWidgetListModel, adapter: MyDynamicWidgetRecyclerAdapter?, notifications: Notifications?) {
        activity?.let {
            if (notifications != null) {
                NotificationUtils.addNotificationsNew2(
                    model,
                    adapter,
                    notifications,
                    it,
                    sectionColor
                )
            }
        }
    }

    /**
     * With a null URL the version widget is left out completely.
     */
    private fun addVersion(model: MyDynamicWidgetListModel, preparatorUpdateUrl: String?) {
        preparatorUpdateUrl?.let { url ->
            val btn = W.versionWidget(url)
            btn.setOnClickListener(View.OnClickListener {
                // The delegate passed here reacts when dev mode is saved or toggled on the screen
                // this opens.
                navigator?.navigateToDevMode(url, VersionDevModeDelegate(this))
            })
            model.add(btn)
        }
    }

    private fun addPromo(model: MyDynamicWidgetListModel) {
        // runBlocking makes the caller wait for the IO query and for the widget appends, so the
        // promo widgets land in the model before the next category is handled.
        runBlocking {
            withContext(Dispatchers.IO) {
                val attributes = App.database.attributeDao().getAttributesByType(AttributeType.PROMO_CODE.value)
                // With no promo attributes, even the heading is skipped.
                if (attributes.isNotEmpty()) {
                    val tv = W.baseTextWidget(appContext.getString(R.string.promo)).apply {
                        textSizePx = etDimen(R.dimen.text_big)
                    }

                    tv.accessibilityIsHeader = true
                    model.add(tv)

                    attributes.forEach { promo ->
                        val value = promo.value
                        // Attributes with a null value get no button, but the heading above has
                        // already been added.
                        if (value != null) {
                            val btn = W.roundedButton(value, View.OnClickListener {
                                // Opens the detail of the item the promo attribute belongs to,
                                // using attributeItem as the item GUID.
                                navigator?.navigateToDetail(itemGuid = promo.attributeItem)
                            })
                            model.add(btn)
                        }
                    }
                }
            }
        }
    }

    /**
     * Layout order: heading, one button per section item, the optional dashboard edit button, the
     * update button, and finally 10 dp of space.
     */
    private fun addApplication(model: MyDynamicWidgetListModel, section: SectionFull? = null) {
        val tv = W.baseTextWidget(appContext.getString(R.string.application)).apply {
            textSizePx = etDimen(R.dimen.text_big)
        }
        tv.accessibilityIsHeader = true
        model.add(tv)

        section?.items?.forEach { item ->
            val btn = W.roundedButton(item?.title ?: "", View.OnClickListener {
                navigator?.navigateToDetail(item = item)
            })
            model.add(btn)
        }

        if (c.allowEditDashboard) {
            val editDashboardBtn = W.roundedButton(appContext.getString(R.string.edit_dashboard_title), View.OnClickListener {
                navigator?.navigate(DashboardEditFragment.newInstance())
            })
            model.add(editDashboardBtn)
        }

        val updateBtn = W.roundedButton(appContext.getString(R.string.update), View.OnClickListener {
            if (activity != null) {
                // The offline check returns before showLoading, so the loading state is never
                // shown when no import starts.
                if (!NetworkUtils.isOnline()) {
                    Toast.makeText(appContext, getString(R.string.no_internet_update), Toast.LENGTH_SHORT).show()
                    return@OnClickListener
                }

                w.showLoading()
                CityguidePreparatorRepository().import(activity = requireActivity(),
                    onFinished = { errorCode, errorMsg ->
                        GlobalScope.launch(Dispatchers.Main) {
                            hideLoading()
                            if (errorCode == null && errorMsg.isNullOrBlank()) {
                                Toast.makeText(appContext, appContext.getString(R.string.actual_data), Toast.LENGTH_SHORT).show()
                                (activity as? MainActivity)?.requestLocationPermissionForGeofencing()
                            }
                        }
                    },
                    errorHandler = { })
            }
        })
        model.add(updateBtn)

        model.add(SpaceWidget().apply { heightPx = 10.getDp() })
    }

    /**
     * A single tap clears every table, with no confirmation. clearAllTables runs on the Default
     * dispatcher because Room does not allow it on the main thread.
     */
    private fun addCleanDbButton(model: MyDynamicWidgetListModel) {
        val btn = W.roundedButton(appContext.getString(R.string.clear_database), View.OnClickListener {
            Toast.makeText(appContext, appContext.getString(R.string.database_gonna_be_cleared), Toast.LENGTH_SHORT).show()
            w.showLoading()
            GlobalScope.launch(Dispatchers.Default) {
                App.database.clearAllTables()
                hideLoading()
            }
        })
        model.add(btn)
    }

    private fun addDebugButton(model: MyDynamicWidgetListModel, preparatorUpdateUrl: String?) {
        // The whole debug block, heading included, exists only when DevPrefs.isDevOrDebug is true.
        if (!DevPrefs.isDevOrDebug) return

        val tv = W.baseTextWidget(appContext.getString(R.string.debug)).apply {
            textSizePx = etDimen(R.dimen.text_big)
        }
        model.add(tv)

        // Asks ActivityManager to wipe all of this app's user data.
        model.add(W.roundedButton(appContext.getString(R.string.clear_app_data), View.OnClickListener {
            (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
        }))

        // clears the database and imports the chosen source; the last item adds a new source
        if (c.importDebugUrls.isNotEmpty() && activity != null) {
            // The list is built on each click: configured URLs first, then URLs saved in
            // CityguidePrefs, then the add-new entry last.
            model.add(W.roundedButton(appContext.getString(R.string.import_xml)) {
                val builder = AlertDialog.Builder(requireActivity())
                val listItems = mutableListOf<String>()
                listItems.addAll(c.importDebugUrls)
                listItems.addAll(CityguidePrefs.testXmlUrls)
                listItems.add(appContext.getString(R.string.add_new_xml))

                // Only the last index opens the editor. For example, with 2 configured URLs and 1
                // saved URL there are 4 items, so which == 3 opens showEditDialog and 0 to 2
                // import that URL.
                builder.setItems(listItems.toTypedArray()) { dialog: DialogInterface, which: Int ->

                    if (which == listItems.size - 1) {
                        showEditDialog()
                    } else {
                        w.showLoading()
                        listItems[which].let { url ->
                            Toast.makeText(appContext, appContext.getString(R.string.database_gonna_be_cleared), Toast.LENGTH_SHORT).show()
                            // The import is launched only after clearAllTables returns, so it
                            // always writes into an emptied database. It runs on Main because it
                            // needs requireActivity().
                            GlobalScope.launch(Dispatchers.Default) {
                                App.database.clearAllTables()
                                GlobalScope.launch(Dispatchers.Main) {
                                    Toast.makeText(appContext, appContext.getString(R.string.importing) + " " + url, Toast.LENGTH_SHORT).show()
                                    CityguidePreparatorRepository().importCustomUrl(
                                        url, requireActivity(),
                                        onFinished = { errorCode, errorMsg ->
                                            hideLoading()
                                            if (errorCode == null && errorMsg.isNullOrBlank()) {
                                                Toast.makeText(appContext, appContext.getString(R.string.importing_success), Toast.LENGTH_SHORT).show()
                                                (activity as? MainActivity)?.requestLocationPermissionForGeofencing()
                                            } else {
                                                // On failure the dialog shows errorCode in its title
                                                // and the message as its text.
                                                activity?.showOkDialog(appContext.getString(R.string.xml_error_INT_ARG, errorCode), errorMsg.toString())
                                            }
                                        },
                                        errorHandler = { })
                                }
                            }
                        }
                    }
                }
                builder.show()
            })
        }

        // Re-imports from the current update URL; if the URL is null, a tap does nothing.
        val updateBtn = W.roundedButton(appContext.getString(R.string.update_from_test), View.OnClickListener {
            preparatorUpdateUrl?.let { url ->
                w.showLoading()
                GlobalScope.launch(Dispatchers.Main) {
                    updateFromTestUrl(url)
                }
            }
        })
        model.add(updateBtn)

        val iconLookBtn = W.roundedButton(appContext.getString(R.string.look_through_icons), View.OnClickListener {
            navigator?.navigateToDebugIcon()
        })
        model.add(iconLookBtn)

        model.add(W.roundedButton(appContext.getString(R.string.show_intro), View.OnClickListener {
            navigator?.navigateToTutorial()
        }))

        model.add(W.roundedButton(appContext.getString(R.string.logger_fragment_title), View.OnClickListener {
            navigator?.navigateToLogger()
        }))
    }

    /**
     * The field is prefilled with c.preparatorUrl. OK stores the text as a new test source without
     * checking or importing it; Cancel only closes the dialog.
     */
    fun showEditDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(appContext.getString(R.string.new_source))
        builder.setMessage(appContext.getString(R.string.new_source_target))
        val input = EditText(requireActivity())
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        input.layoutParams = lp
        input.setText(c.preparatorUrl)
        builder.setView(input)
        builder.setPositiveButton(
            appContext.getString(R.string.ok)
        ) { _, _ ->
            val newUrl = input.text.toString()
            // Once saved, the URL appears before the add-new entry the next time the import list
            // is opened.
            CityguidePrefs.addTestXmlUrl(newUrl)

            builder.toast(appContext.getString(R.string.xml_source_STRING_ARG_added, newUrl))
        }
        builder.setNegativeButton(appContext.getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

}
