/*
 * Shows the events of one section as a recycler list, either for a section loaded through the
 * section view model or for an in-memory section whose item guids arrive in the fragment
 * arguments. showData picks the path by whether those guids are present. The in-memory path
 * observes the filtered items from the events view model and builds the list itself. The section
 * path zips the filtered sections with the saved event filters and leaves the building to an
 * observer that shares this model and the last-shown state. The date helpers split items into
 * long-term ones and groups by start day, and showEventsSimple opens a new instance of this
 * fragment on a subset of items.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.filters.FilterHelper
import cz.jalmevel.cityguide.filters.FilterUsage
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.viewModel.NewEventsViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.addXdays
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import java.util.Calendar
import java.util.Date
import java.util.TreeMap
import kotlin.jvm.internal.Ref

open class NewEventsFragment : SectionWidgetFragment() {
    internal val sectionViewModel: SectionViewModel by viewModels()
    /**
     * Created lazily so the section view model is attached on first access; every later read
     * returns the same linked instance.
     */
    internal val newEventsViewModel: NewEventsViewModel by lazy {
        val viewModel = ViewModelProviders.of(this).get(NewEventsViewModel::class.java)
        viewModel.setSectionVM(sectionViewModel)
        viewModel
    }
    /**
     * The single widget list that both data paths clear and refill; a non-empty model is what
     * makes showData return early.
     */
    internal val model = MyDynamicWidgetListModel()

    companion object {
        fun newInstance(section: SectionBrief): NewEventsFragment {
            val myFragment = NewEventsFragment()

            val args = Bundle()
            args.putSerializable("BUNDLE_KEY_SECTION", section)
            myFragment.arguments = args

            return myFragment
        }

        // section that exists in memory only
        fun newInstanceWithSectionFromMemory(sectionFullFromMemory: SectionFull, fromTo: Boolean = false, from: Calendar?, to: Calendar?): NewEventsFragment {
            // The section lives only in the arguments. From and to are stored only when non-null,
            // so showData reads missing keys back as null, and the guid list stored under
            // BUNDLE_ITEMS_FROM_MEMORY is what later selects the in-memory path.
            val myFragment = NewEventsFragment()

            val args = Bundle()
            args.putSerializable("BUNDLE_KEY_SECTION", sectionFullFromMemory)
            from?.let {
                args.putSerializable("BUNDLE_KEY_FILTER_FROM", it)
            }
            to?.let {
                args.putSerializable("BUNDLE_KEY_FILTER_TO", it)
            }
            args.putBoolean("BUNDLE_KEY_HAS_FROM_TO", fromTo)

            val guids = ArrayList<Long>()
            sectionFullFromMemory.items.forEach { item -> guids.add(item.guid) }
            args.putSerializable(BUNDLE_ITEMS_FROM_MEMORY, guids)
            myFragment.arguments = args

            return myFragment
        }

        const val BUNDLE_ITEMS_FROM_MEMORY = "BUNDLE_ITEMS_FROM_MEMORY"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Seeds the filters LiveData from the saved preferences, falling back to an empty map so
        // this call never posts null.
        newEventsViewModel.filters.postValue(CityguidePrefs.getNewEventsFilter() ?: TreeMap())
    }

    override fun showData() {
        // Once the model holds widgets the list is already built, so repeated calls do nothing.
        if (model.size > 0) return
        w.showLoading()

        // section from memory
        val listFromMemory = arguments?.getSerializable(BUNDLE_ITEMS_FROM_MEMORY) as? List<Long>
        listFromMemory?.let { itemGuids ->
            if (arguments?.getBoolean("BUNDLE_KEY_HAS_FROM_TO") == true) {
                // The stored range is restored only when the flag was set, so the range chosen in
                // the list that opened this one is posted to the section view model again.
                sectionViewModel.filterFrom.postValue(arguments?.getSerializable("BUNDLE_KEY_FILTER_FROM") as? Calendar)
                sectionViewModel.filterTo.postValue(arguments?.getSerializable("BUNDLE_KEY_FILTER_TO") as? Calendar)
            }

            newEventsViewModel.itemsGuids.postValue(itemGuids)

            // Every emission rebuilds the whole list: items without relevant dates are dropped and
            // the rest are sorted with DatesComparator before grouping.
            newEventsViewModel.itemsFiltered.observe(viewLifecycleOwner, Observer { itemsUnsorted ->
                val items = itemsUnsorted
                        .filter { !ItemUtils.getRelevantDates(it.dates).isNullOrEmpty() }
                        .sortedWith(DatesComparator)

                // The model is cleared and refilled in place, then handed to the diff.
                model.clear()

                val spaceWidget = SpaceWidget()
                spaceWidget.heightPx = 16.dp
                model.add(spaceWidget)

                if (items.isEmpty()) {
                    model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)))
                }
                else {
                    // Long-term items go first without a header, then the remaining items under
                    // date headers. An item whose dates start on several days can appear under
                    // more than one header, because each group filter checks every date.
                    val longterm = filterLongterm(items)
                    if (longterm.isNotEmpty()) {
                        model.addAll(ListItemResolver.resolve(longterm.map { ListItem(it, null) }, navigator, activity))
                    }
                    val notLongterm = filterNotLongterm(items)
                    val grouped = groupedByDate(notLongterm)
                    // only non-empty groups are counted, the first one gets the top header
                    var index = 0
                    grouped.entries.forEach { entry ->
                        if (entry.value.isNotEmpty()) {
                            model.add(W.listHeaderWidget(entry.key, isFirst = index++ == 0))
                            model.addAll(ListItemResolver.resolve(entry.value.map { ListItem(it, null) }, navigator, activity))
                        }
                    }
                }
                w.adapter?.updateDataUsingDiff(model)
                w.recyclerView?.scrollToPosition(0)
                w.hideLoading()
            })
        } ?: run {
            // The section path posts the guid to the section view model and observes the pairing
            // of its filtered sections with the saved event filters, with the fragment rather than
            // its view as lifecycle owner.
            sectionViewModel.sectionGuid.postValue(section.guid)

            // last shown sections and filters, shared by the observers
            val sections = Ref.ObjectRef<List<SectionFull>?>()
            val filters = Ref.ObjectRef<TreeMap<String, Set<String>>?>()

            // Only sections passed through the FROM_TO_FILTER control type are used; if
            // filteredSections or zip returns null, nothing is observed and the list is not built.
            sectionViewModel.filteredSections(setOf(ControlType.FROM_TO_FILTER), sectionViewModel.sections)?.let {
                it.zip(newEventsViewModel.filters)?.observe(this, ShowDataTupleObserver(this, sections, filters))
            }
        }
    }

    override fun handleControlsToolbar(controls: List<ControlFull>) {
        super.handleControlsToolbar(controls)
        val hasFromToControl = controls.any { it.type == ControlType.FROM_TO_FILTER.value }
        // The date filter is enabled either by a FROM_TO_FILTER control among the toolbar controls
        // or by the flag passed to an in-memory instance.
        if (hasFromToControl || (arguments?.getBoolean("BUNDLE_KEY_HAS_FROM_TO") == true)) {
            sectionViewModel.filterFromTo.postValue(true)
            val item = createBadgedMenuItem(appContext.getString(R.string.filter), Icon("assets://calendar_filter", getETColor(appContext, R.color.toolbarMenuItemTint)).drawable) {
                // The menu item opens the shared filter dialog for this section in the new-events
                // mode.
                FilterHelper.showFilterDialog(section.guid, sectionColor, childFragmentManager, FilterUsage.NEW_EVENTS)
            }

            // Shows a 14 dp badge when on and hides it when off; it does nothing if the menu item
            // or its badge view is missing.
            fun updateBadge(on: Boolean) {
                item?.actionView?.findViewById<TextView>(R.id.badgeTextView)?.let { badgeView ->
                    badgeView.visible(on)
                    if (on) {
                        badgeView.setBackgroundResource(R.drawable.badge_background_primary)
                        (badgeView.layoutParams as FrameLayout.LayoutParams).let { lp ->
                            lp.width = 14.dp
                            lp.height = 14.dp
                            badgeView.layoutParams = lp
                        }
                    }
                }
            }

            // Each observer combines its new value with the other LiveData's current value, so the
            // badge shows while either end of the range is set; for example, from set and to null
            // gives true.
            sectionViewModel.filterFrom.observe(viewLifecycleOwner, Observer {
                updateBadge(it != null || sectionViewModel.filterTo.value != null)
            })

            sectionViewModel.filterTo.observe(viewLifecycleOwner, Observer {
                updateBadge(sectionViewModel.filterFrom.value != null || it != null)
            })
        }
    }

    internal fun showAddFilteredDialog() {
        // Returns if a dialog with this tag is already attached, so repeated taps do not stack
        // dialogs; the show call below uses the same tag.
        if (childFragmentManager.findFragmentByTag("dialog_filter_events") != null) return

        val dialog = NewEventsFilterDialog.newInstance()

        dialog.dialog?.window?.let {
            val params = WindowManager.LayoutParams()
            params.copyFrom(it.attributes)
            val displaymetrics = dialog.resources.displayMetrics
            params.width = (displaymetrics.widthPixels * 0.6).toInt()
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            it.attributes = params
        }

        dialog.show(childFragmentManager.beginTransaction(), "dialog_filter_events")
    }

    internal fun showEventsSimple(title: String, items: List<ItemFull>) {
        // Carries the current range flag and the from and to values over to the new list, treating
        // an unset flag as false.
        showEventsSimple(title, items, sectionViewModel.filterFromTo.value ?: false, sectionViewModel.filterFrom.value, sectionViewModel.filterTo.value)
    }

    private fun showEventsSimple(title: String, items: List<ItemFull>, isFromTo: Boolean = false, from: Calendar? = null, to: Calendar? = null) {
        // Nothing happens without a navigator. Otherwise the items are wrapped in a SectionFull
        // with a fixed guid and the given title, then opened through
        // newInstanceWithSectionFromMemory.
        navigator?.let { nav ->
            SectionFull().let { virtualSection ->
                virtualSection.guid = 2135412L
                virtualSection.title = title
                virtualSection.items = items
                val frag = newInstanceWithSectionFromMemory(virtualSection, isFromTo, from, to)
                nav.navigate(frag)
            }
        }
    }

    internal fun groupedByDate(items: List<ItemFull>): Map<String, List<ItemFull>> {
        // mutableMapOf keeps insertion order, so the headers come out as today, tomorrow, the day
        // after and later, and each group is taken from the same full list.
        val grouped: MutableMap<String, List<ItemFull>> = mutableMapOf()
        grouped["Dnes"] = filterToday(items)
        grouped["Zítra"] = filterTomorrow(items)
        grouped["Pozítří"] = filterDayAfterTomorrow(items)
        grouped["Dále"] = filterAfter(items)
        return grouped
    }

    /**
     * Like the two helpers below, this returns true as soon as any date with a non-null start
     * matches the comparison; dates without a start are ignored, and an empty list gives false.
     */
    private fun startsBeforeDay(item: ItemFull, day: Date): Boolean {
        item.dates.forEach {
            if (it.startDate != null && DateUtils.isBefore(it.startDate!!, day)) {
                return true
            }
        }
        return false
    }

    private fun startsAtDay(item: ItemFull, day: Date): Boolean {
        item.dates.forEach {
            if (it.startDate != null && DateUtils.isSame(it.startDate!!, day)) {
                return true
            }
        }
        return false
    }

    private fun startsAfterDay(item: ItemFull, day: Date): Boolean {
        item.dates.forEach {
            if (it.startDate != null && DateUtils.isAfter(it.startDate!!, day)) {
                return true
            }
        }
        return false
    }

    private fun isLongterm(item: ItemFull): Boolean {
        val dates = ItemUtils.getRelevantDates(item.dates)
        if (dates.isNullOrEmpty()) return false

        // The span runs from the first relevant date that has a start to the last one that has an
        // end, so it can cover several separate dates.
        val from = dates.firstOrNull { it.startDate != null }?.startDate
        val to = dates.lastOrNull { it.endDate != null }?.endDate
        if (from == null || to == null) return false

        // Whole days by integer division, so the span is truncated: 6 days 1 hour gives 6 and
        // counts as long-term, while 5 days 23 hours gives 5 and does not. An end before the start
        // gives a negative value and false.
        val differenceInDays = (to.time - from.time) / (1000 * 60 * 60 * 24)

        return differenceInDays > 5
    }

    private fun filterBeforeAndLongTerm(items: List<ItemFull>): List<ItemFull> {
        return items.filter { startsBeforeDay(it, Date()) && isLongterm(it) }
    }

    private fun filterToday(items: List<ItemFull>): List<ItemFull> {
        // Date() is evaluated inside the lambda, so the reference day is taken again for every
        // item.
        return items.filter { startsAtDay(it, Date()) }
    }

    private fun filterTomorrow(items: List<ItemFull>): List<ItemFull> {
        return items.filter { startsAtDay(it, Date().addXdays(1)) }
    }

    private fun filterDayAfterTomorrow(items: List<ItemFull>): List<ItemFull> {
        return items.filter { startsAtDay(it, Date().addXdays(2)) }
    }

    private fun filterAfter(items: List<ItemFull>): List<ItemFull> {
        // Items with any start after the day after tomorrow land here, even if another of their
        // dates also puts them in an earlier group.
        return items.filter { startsAfterDay(it, Date().addXdays(2)) }
    }

    // others

    internal fun filterNotLongterm(items: List<ItemFull>): List<ItemFull> {
        // This and filterLongterm split the list, so each item lands in exactly one of the two.
        return items.filter { !isLongterm(it) }
    }

    internal fun filterLongterm(items: List<ItemFull>): List<ItemFull> {
        return items.filter { isLongterm(it) }
    }

    /**
     * Important and highlighted are separate attribute types: the observer feeds highlighted items
     * to the slider and counts important ones in their own widget.
     */
    internal fun filterImportant(items: List<ItemFull>): List<ItemFull> {
        return items.filter {
            it.attributes.any { attr ->
                attr.type == AttributeType.EVENT_IMPORTANT.value
            }
        }
    }

    private fun filterByTags(items: List<ItemFull>, tags: Set<String>): List<ItemFull> {
        // Keeps items that have a TAG attribute whose value is in tags; an empty set matches
        // nothing.
        return items.filter {
            it.attributes.any { attr ->
                attr.type == AttributeType.TAG.value && tags.contains(attr.value)
            }
        }
    }

    internal fun filterHighlighted(items: List<ItemFull>): List<ItemFull> {
        return items.filter {
            it.attributes.any { attr ->
                attr.type == AttributeType.EVENT_HIGHLIGHTED.value
            }
        }
    }
}
