/*
 * Shows the upcoming cleaning dates of one section as a list and lets the user plan or cancel
 * reminder notifications for each date through WorkManager. showData first applies the section's
 * search and sort controls. It then observes the filtered sections zipped with every WorkInfo
 * tagged BLOCK_CLEANING, and rebuilds the rows whenever either source changes. A row click calls
 * prepareWorker, which asks for confirmation and then either cancels the item's work or plans up
 * to three reminders through planWorker. Rows with unfinished work are listed first and get a
 * different icon.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.OneTimeWorkRequest
import androidx.work.workDataOf
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.worker.CleaningWorker
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.experimental.Tupple2
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.util.Calendar
import java.util.concurrent.TimeUnit

class BlockCleaningFragment : SectionWidgetFragment() {

    private val sectionViewModel: SectionViewModel by viewModels()
    /**
     * Widgets shown by the adapter. A non-empty model is the signal that showData has already run.
     */
    val model = MyDynamicWidgetListModel()

    companion object {

        // The section is stored in the arguments under "BUNDLE_KEY_SECTION" so it survives
        // fragment recreation.
        fun newInstance(section: SectionBrief): BlockCleaningFragment {
            val f = BlockCleaningFragment()
            val b = Bundle()
            b.putSerializable("BUNDLE_KEY_SECTION", section)
            f.arguments = b
            return f
        }

        // Prefixes of the unique work names in planWorker, so each item has at most one queued
        // reminder of each kind. YESTERDAY is the prefix used for the day-before reminder.
        const val TODAY = "TODAY"
        const val YESTERDAY = "YESTERDAY"
        const val WEEK_BEFORE = "WEEK_BEFORE"
    }


    /**
     * Created by showSearch only when the section has a SEARCH control. While null, no search row
     * is added.
     */
    private var searchWidget: SearchWidget? = null

    /**
     * isPlanned means the item already has unfinished work tagged with its GUID. On OK, the
     * dialog's action either cancels that work or plans new reminders.
     */
    fun prepareWorker(
        isPlanned: Boolean,
        item: ItemFull
    ) {
        // planWorker gives every reminder kind the same GUID tag, so one cancelAllWorkByTag call
        // removes the same-day, day-before and week-before reminders together.
        if (isPlanned) {
            context?.let {
                it.showOkCancelDialog(
                    appContext.getString(R.string.notification_settings),
                    appContext.getString(
                        R.string.notification_settings_block_cleaning_delete_STRING_ARG,
                        item.title
                    ),
                    { _, _ ->
                        WorkManager.getInstance(appContext).cancelAllWorkByTag("GUID=${item.guid}")
                    }
                )
            }
        } else {
            context?.let {
                it.showOkCancelDialog(
                    appContext.getString(R.string.notification_settings),
                    appContext.getString(
                        R.string.notification_settings_block_cleaning_add_STRING_ARG,
                        item.title
                    ),
                    { _, _ ->
                        item.dates.firstOrNull()?.startDate?.let { _itemDate ->
                            // Moves the calendar to the given time (if any) and sets it to the full hour
                            fun Calendar.setTimeAtHour(millis: Long? = null, hour: Int = 8) {
                                // With no millis the calendar keeps the current date and time, so
                                // only the hour, minute and second change.
                                if (millis != null) {
                                    timeInMillis = millis
                                }

                                set(Calendar.HOUR_OF_DAY, hour)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                            }

                            val _todayAtSeven = Calendar.getInstance()
                            // A reminder is planned only if its time falls after today at 07:00:00.
                            _todayAtSeven.setTimeAtHour(null, 7)

                            val _weekBefore = Calendar.getInstance()
                            // The day offsets use a fixed 86,400,000 ms, and the hour is then set
                            // to 08:00. For example, an item on the 15th at 10:30 yields reminder
                            // times on the 8th, 14th and 15th, each at 08:00.
                            _weekBefore.setTimeAtHour(_itemDate.time - 7 * 86_400_000L)

                            val _dayBefore = Calendar.getInstance()
                            _dayBefore.setTimeAtHour(_itemDate.time - 86_400_000L)

                            val _day = Calendar.getInstance()
                            _day.setTimeAtHour(_itemDate.time)

                            // Reminders on earlier days than today are dropped. For an item two
                            // days away, only the day-before and same-day reminders are planned.
                            val finalDate = { _date: Calendar, _text: String, _prefix: String ->
                                if (_date.after(_todayAtSeven)) {
                                    planWorker(_date, _text, item.guid, _prefix)
                                }
                            }
                            // Each label is passed to CleaningWorker as the "TEXT" input. The
                            // same-day reminder says today, the day-before one says tomorrow, and
                            // the week-before one says in a week.
                            finalDate.invoke(
                                _day,
                                appContext.getString(R.string.today),
                                TODAY
                            )

                            finalDate.invoke(
                                _dayBefore,
                                appContext.getString(R.string.tomorrow),
                                YESTERDAY
                            )
                            finalDate.invoke(
                                _weekBefore,
                                appContext.getString(R.string.in_week),
                                WEEK_BEFORE
                            )
                        }
                    }
                )
            }
        }
    }


    /**
     * The early return keeps repeated calls from registering another observer and rebuilding the
     * list.
     */
    override fun showData() {
        if (model.size > 0) {
            return
        }

        w.showLoading()
        // The section guid is posted to the view model before its filtered sections are requested.
        sectionViewModel.sectionGuid.postValue(section.guid)
        handleControls(section.controls)
        model.clear()

        // The search widget and its separator are added first, so they stay at the top. The
        // observer's removeAll never matches them.
        searchWidget?.also {
            model.add(it)
            model.add(
                W.separatorWidget().also {
                    it.marginLeftPx = 0
                    it.marginRightPx = 0
                }
            )
        }

        // Control type ints that ControlType does not recognise are dropped before the set is
        // passed to filteredSections.
        val types = section.controls.mapNotNull {
            ControlType.fromInt(it.type)
        }.toSet()


        // Every request from planWorker carries this tag, so enqueuing or cancelling any reminder
        // makes the observer rebuild the rows.
        val workInfos: LiveData<List<WorkInfo>> =
            WorkManager.getInstance(appContext).getWorkInfosByTagLiveData(
                "BLOCK_CLEANING"
            )

        sectionViewModel.filteredSections(
            types,
            sectionViewModel.sections
        )?.zip(
            workInfos
        )?.observe(
            this,
            Observer { _holder: Tupple2<List<SectionFull>, List<WorkInfo>?> ->
                val sections: List<SectionFull>? = _holder.first
                val works: List<WorkInfo>? = _holder.second

                // Nothing is drawn until sections arrive. If works is null, every item is treated
                // as having no reminder.
                if (sections == null) {
                    return@Observer
                }

                w.showLoading()
                val datSectionListItemWidgets = mutableListOf<ListItem>()
                val datSectionListItemWidgetsWithAlert = mutableListOf<ListItem>()
                val datSectionListItemWidgetsWithoutAlert = mutableListOf<ListItem>()

                // Only items of this fragment's own section are used, and only their first date's
                // startDate. Items without a date, or whose date is not after now, are skipped.
                sections.find { _sec -> _sec.guid == section.guid }?.also { _sec ->
                    _sec.items?.forEach { _item ->
                        _item.dates.firstOrNull()?.also { _dateObject ->
                            _dateObject.startDate?.also { _itemDate ->
                                if (!_itemDate.after(java.util.Date())) {
                                    return@forEach
                                }

                                // A reminder counts as planned when any work carrying the item's
                                // GUID tag is not finished yet, for example enqueued, blocked or
                                // running.
                                val isPlannedNotification = works?.filter {
                                    it.tags.contains("GUID=${_item.guid}")
                                }?.firstOrNull {
                                    !it.state.isFinished
                                }

                                if (isPlannedNotification != null) {
                                    datSectionListItemWidgetsWithAlert.add(
                                        ListItem(_item, _sec)
                                    )
                                } else {
                                    datSectionListItemWidgetsWithoutAlert.add(
                                        ListItem(_item, _sec)
                                    )
                                }
                            }

                        }
                    }
                }

                // Items with a reminder come before those without. Each group keeps the section's
                // item order.
                datSectionListItemWidgets.addAll(datSectionListItemWidgetsWithAlert)
                datSectionListItemWidgets.addAll(datSectionListItemWidgetsWithoutAlert)
                // The list rows, the spacer above them and the empty text are removed, so the search
                // widget and its separator stay at the top.
                model.removeAll {
                    when (it) {
                        is ListItemWidgetHeader,
                        is ListItemWidgetV2,
                        is TextWidget -> {
                            true
                        }
                        is SpaceWidget -> it.heightPx == 8.dp
                        else -> false
                    }
                }

                // The 8.dp height must match the removeAll check above; otherwise a spacer would
                // pile up on each rebuild.
                model.add(SpaceWidget().apply { heightPx = 8.dp })

                // These items already passed the same date checks in the first pass. The planned
                // state is computed again from the same works list.
                datSectionListItemWidgets.forEach {
                    val _item = it.item

                    if (_item == null) {
                        return@forEach
                    }
                    val _dateObject = _item.dates.firstOrNull()
                    if (_dateObject == null) {
                        return@forEach
                    }
                    val _itemDate = _dateObject.startDate
                    if (_itemDate == null) {
                        return@forEach
                    }

                    val isPlannedNotification = works?.filter {
                        it.tags.contains("GUID=${_item.guid}")
                    }?.firstOrNull {
                        !it.state.isFinished
                    }

                    // The id string joins the guid with the planned flag. When a row's reminder
                    // state changes, updateDataUsingDiffByIdStr treats it as a new row.
                    val li = ListItemWidgetV2(
                        -1L,
                        "${_item.guid}${(isPlannedNotification != null)}"
                    ).apply {
                        icon = Icon(
                            iconUrl = if (isPlannedNotification != null) {
                                "assets://zvonek"
                            } else {
                                _item.iconUrl
                            },
                            tintColor = it.parentSection?.color.let {
                                if (it.isNullOrBlank()) {
                                    appContext.getETColor(R.color.listItemIconTintColor)
                                } else {
                                    Color.parseColor("#${it}")
                                }
                            },
                            iconState = if (IconStateType.openable(_item.iconUrl)) {
                                IconStateType.getStateForItem(_item.guid)

                            } else {
                                IconStateType.DEFAULT
                            }
                        )

                        // The captured planned flag stays fixed until the next rebuild. Planning
                        // or cancelling changes the tagged work and so triggers that rebuild.
                        setOnClickListener {
                            prepareWorker(isPlannedNotification != null, _item)
                        }
                        titleText = _item.title ?: ""
                        subtitleText =
                            _itemDate.toString(FormatterUtils.FMT_EEEE_D_M_YYYY)
                        paddingLeftPx = 0
                        paddingRightPx = 0
                        paddingTopPx = 0
                        paddingBottomPx = 0
                        hideArrowIcon = true
                    }

                    model.add(li)
                }

                // Only row widgets are counted, so the search widget, separator and spacer never
                // stop the empty text from showing.
                val countWidgets = model.count {
                    when (it) {
                        is ListItemWidgetHeader,
                        is ListItemWidgetV2,
                        is BusinessCardWidget -> true
                        else -> false
                    }
                }


                // With no rows, the value of the section's first EMPTY_TEXT control is shown, or
                // the default no-items string if there is no such control.
                if (countWidgets < 1) {
                    var emptyText = section.controls.firstOrNull {
                        it.type == ControlType.EMPTY_TEXT.value
                    }?.value

                    if (emptyText == null) {
                        emptyText = appContext.getString(R.string.no_items_found)
                    }

                    model.add(
                        W.baseTextWidget(emptyText)
                    )
                }

                // The model is diffed by id string, and the list scrolls back to the first
                // position.
                w.adapter?.updateDataUsingDiffByIdStr(model)
                w.recyclerView?.scrollToPosition(0)
                w.hideLoading()
            }
        )


    }


    /**
     * The delay is the target time minus now in milliseconds. For example, a target of 08:00
     * tomorrow at 20:00 today gives 12 h, or 43,200,000 ms. The unique name "prefix=guid" with
     * REPLACE makes planning the same kind again replace the older request. The two tags let
     * showData observe all reminders and let prepareWorker cancel one item's reminders.
     */
    fun planWorker(day: Calendar, text: String, itemGuid: Long, prefixForWorker: String) {
        val _now = Calendar.getInstance()
        val uploadWorkRequest: OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<CleaningWorker>()
                .setInputData(
                    workDataOf(
                        "TEXT" to text
                    )
                )
                .addTag("BLOCK_CLEANING")
                .addTag("GUID=${itemGuid}")
                .setInitialDelay(day.timeInMillis - _now.timeInMillis, TimeUnit.MILLISECONDS)
                .build()

        WorkManager
            .getInstance(appContext)
            .enqueueUniqueWork(
                "$prefixForWorker=$itemGuid",
                ExistingWorkPolicy.REPLACE,
                uploadWorkRequest
            )
    }

    /**
     * This runs before showData checks searchWidget, because showSearch is what creates it. Only
     * the first SORT control is used.
     */
    private fun handleControls(controls: List<ControlFull>) {
        if (controls.firstOrNull { _controlFull ->
                _controlFull.type == ControlType.SEARCH.value
            } != null) {
            showSearch()
        }

        controls.firstOrNull { _controlFull ->
            _controlFull.type == ControlType.SORT.value
        }?.let { _sortControl ->
            handleSort(_sortControl)
        }
    }

    /**
     * The widget is created once. Each typed text is set directly on searchText, and an empty text
     * is posted first to start unfiltered.
     */
    private fun showSearch() {
        if (searchWidget == null) {
            searchWidget = W.searchWidget({ s ->
                sectionViewModel.searchText.value = s
            },
                color = sectionColor
            )
            sectionViewModel.searchText.postValue("")
        }
    }

    /**
     * Only the first option's type is posted. Empty options or a null type leave the sort
     * unchanged.
     */
    private fun handleSort(sortControl: ControlFull) {
        sortControl.options.firstOrNull()?.type?.also {
            sectionViewModel.sortType.postValue(it)
        }
    }
}
