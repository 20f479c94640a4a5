/*
 * The section and its filter tree load from sectionGuid, and the other inputs (dates, search text,
 * sort type) are LiveData that screens set. filteredSections combines any sections LiveData with
 * only the inputs of the requested control types. On every change it recomputes copies of the
 * sections with filterItems. NewEventsViewModel also uses filterByDates.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.DatesComparator
import java.util.Calendar

/**
 * A section screen's data: the section of [sectionGuid] with its items, its filter tree, the from/to dates, the
 * search text and the sort, and the section with its items filtered by the controls that the screen has.
 */
class SectionViewModel : ViewModel() {

    val sectionGuid = MutableLiveData<Long>()

    val sections: LiveData<List<SectionFull>> = Transformations.switchMap(sectionGuid) { db.sectionDao().loadFullByGuids(listOf(it)) }

    /** The tree of the section's FILTER control; it emits nothing for a section without one. */
    @Suppress("UNCHECKED_CAST")
    val filterTree: LiveData<FilterTree> = Transformations.switchMap(sections) { FilterTree.asLiveData(it) as LiveData<FilterTree> }

    /** The from/to dates; they start unset (null), which their observers (the filter dialog, the badge) show. */
    val filterFrom = MutableLiveData<Calendar>(null)
    val filterTo = MutableLiveData<Calendar>(null)
    /** True when the screen offers the from/to dates. */
    val filterFromTo = MutableLiveData<Boolean>()

    val searchText = MutableLiveData<String>()
    /** The `type` of the SORT control's option: [SORT_DATE] or [SORT_TITLE]; other values keep the order. */
    val sortType = MutableLiveData<Int>()

    /**
     * [sections] with their items filtered as the controls of [types] say: FROM_TO_FILTER by the from/to dates,
     * FILTER by the filter tree, SEARCH by the search text, SORT in the sort order. It emits again on each change.
     */
    fun filteredSections(types: Set<ControlType>, sections: LiveData<List<SectionFull>>): LiveData<List<SectionFull>>? {
        val result = MediatorLiveData<List<SectionFull>>()
        // Nothing is emitted until the sections have a value. Each trigger reads the current value
        // of every input, so the order of changes doesn't matter.
        val update = Observer<Any?> {
            sections.value?.let { list -> result.value = list.map { it.withItems(filterItems(it.items, types)) } }
        }
        result.addSource(sections, update)
        // Only the requested inputs are observed, so a screen without SEARCH doesn't recompute
        // when searchText changes.
        if (ControlType.FROM_TO_FILTER in types) {
            result.addSource(filterFrom, update)
            result.addSource(filterTo, update)
        }
        if (ControlType.FILTER in types) result.addSource(filterTree, update)
        if (ControlType.SEARCH in types) result.addSource(searchText, update)
        if (ControlType.SORT in types) result.addSource(sortType, update)
        return result
    }

    private fun filterItems(items: List<ItemFull>, types: Set<ControlType>): List<ItemFull> {
        var result = items
        // The steps always run in this order: dates, tree, search, then sort. The search text is
        // trimmed, so " bus " keeps "Night Bus Tour".
        if (ControlType.FROM_TO_FILTER in types) result = filterByDates(result)
        // A missing tree, or one with nothing filtered, leaves the items as they are.
        if (ControlType.FILTER in types) filterTree.value?.takeIf { !it.noFiltered() }?.let { tree ->
            result = result.filter { tree.shouldShowItem(it) }
        }
        if (ControlType.SEARCH in types) searchText.value?.trim()?.takeIf { it.isNotEmpty() }?.let { text ->
            result = result.filter { it.title?.contains(text, ignoreCase = true) == true }
        }
        // Sorting by title puts null titles first. Any other sort value, or none, keeps the loaded
        // order.
        if (ControlType.SORT in types) when (sortType.value) {
            SORT_TITLE -> result = result.sortedBy { it.title?.lowercase() }
            SORT_DATE -> result = result.sortedWith(DatesComparator)
        }
        return result
    }

    /** The items with a date between the start of [filterFrom]'s day and the end of [filterTo]'s day. */
    fun filterByDates(items: List<ItemFull>): List<ItemFull> {
        val from = filterFrom.value?.let { startOfDay(it) }
        // to is the start of the day after filterTo's day and is exclusive, so the whole of
        // filterTo's day counts.
        val to = filterTo.value?.let { startOfDay(it).apply { add(Calendar.DAY_OF_MONTH, 1) } }
        // With neither date set, every item passes, including items without dates.
        if (from == null && to == null) return items
        return items.filter { item ->
            item.dates.any { date ->
                val start = date.startDate ?: date.endDate
                val end = date.endDate ?: date.startDate
                // A date with only a start or only an end counts as that single moment. With from
                // 3 May and to 5 May, an event from 2 May to 3 May 10:00 matches, but one starting
                // 6 May 00:00 doesn't. Items without dates never pass.
                start != null && end != null && (from == null || !end.before(from.time)) && (to == null || start.before(to.time))
            }
        }
    }

    /**
     * Working on a clone leaves the Calendar held in the LiveData unchanged.
     */
    private fun startOfDay(calendar: Calendar) = (calendar.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /** A copy of the section with [items] in place of its own, so that observers see a new section. */
    private fun SectionFull.withItems(items: List<ItemFull>) = SectionFull().also {
        // Every field except items is taken from the source section. A SectionFull field that
        // isn't listed here keeps its default value in filtered sections.
        it.guid = guid
        it.title = title
        it.color = color
        it.iconUrl = iconUrl
        it.url = url
        it.text = text
        it.position = position
        it.dashboard = dashboard
        it.actionBar = actionBar
        it.bottomNavigation = bottomNavigation
        it.controls = controls
        it.items = items
    }

    companion object {
        const val SORT_DATE = 1
        const val SORT_TITLE = 2
    }
}
