/*
 * Rebuilds the section-path event list each time the observed filter tree changes, using a
 * snapshot of sections and saved filters fixed at construction. That snapshot is compared with the
 * previous one held in Ref holders shared with the fragment, and an unchanged pair skips the
 * rebuild. Otherwise the fragment's model is cleared and refilled in a set order: a slider of
 * highlighted items, a long-term counter, an important counter, one counter per saved filter, an
 * add-filter entry, then the date-grouped events. The result is handed over with
 * updateDataUsingDiffByIdStr.
 */
package cz.jalmevel.cityguide.fragment

import android.view.Gravity
import android.view.View
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.widget.EventsFilterWidget
import cz.jalmevel.cityguide.widget.NewFilterEventWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.network.experimental.Tupple2
import java.util.TreeMap
import kotlin.jvm.internal.Ref

class ShowDataFilterObserver(private val fragment: NewEventsFragment, private val lastSections: Ref.ObjectRef<List<SectionFull>?>, private val lastFilters: Ref.ObjectRef<TreeMap<String, Set<String>>?>, private val sectionsFilters: Tupple2<List<SectionFull>?, TreeMap<String, Set<String>>?>): Observer<FilterTree> {

	override fun onChanged(tree: FilterTree) {
		val sections: List<SectionFull>? = sectionsFilters.first
		val filters: TreeMap<String, Set<String>>? = sectionsFilters.second

		// Both Ref holders start at null, so a snapshot with null sections and null filters is
		// skipped even on the first change.
		if ((sections == lastSections.element) && (filters == lastFilters.element)) return

		lastSections.element = sections
		lastFilters.element = filters

		// get relevant section
		val sectionFull = sections?.find { it.guid == fragment.section.guid }
		// Null when the fragment's section is not among the given sections; the later steps then
		// show zero counts and the unavailable text.
		val items = sectionFull?.items?.filter { !ItemUtils.getRelevantDates(it.dates).isNullOrEmpty() }?.sortedWith(DatesComparator)

		fragment.model.clear()

		// swipeable
		items?.let { fragment.filterHighlighted(it).let { importantItems ->
			if (importantItems.isNotEmpty()) {
				fragment.model.add(W.slideWidget(ArrayList(importantItems.map {
					SlideWidget.SliderItem("", bottomText = it.title ?: appContext.getString(R.string.events),
						url = it.thumbnailUrl, path = it.thumbnailPath?.value, onClick = View.OnClickListener { _ -> fragment.navigator?.navigateToDetail(null, it.guid) })
				})).apply {
					paddingTopPx = 16.dp
					heightPx = 160.dp
					cornerRadiusPx = 6f.dp
					spaceBetweenImagesPx = 8.dp
					pageWidthPercent = 0.3f
					textGravity = Gravity.BOTTOM
				})
			}
		}}

		// long term events, always shown
		val longtermWidget = EventsFilterWidget("Dlouhodobé")
		longtermWidget.paddingBottomPx = 2.dp
		longtermWidget.title = appContext.getString(R.string.long_term)
		// The count is shown even when zero; the click handler computes the same list again from
		// the captured items.
		longtermWidget.count = items?.let { fragment.filterLongterm(it).size } ?: 0
		longtermWidget.setOnClickListener {
			val list = items?.let { fragment.filterLongterm(it) } ?: listOf()
			fragment.showEventsSimple(fragment.getString(R.string.long_term_events_INT_ARG, list.size), list)
		}
		fragment.model.add(longtermWidget)

		// important
		val important = items?.let { fragment.filterImportant(it) }
		val importantCount = important?.size ?: 0
		// The important counter is added only when at least one item is marked important.
		if (importantCount > 0) {
			val importantWidget = EventsFilterWidget("Důležité")
			importantWidget.paddingTopPx = 0.dp
			importantWidget.paddingBottomPx = 2.dp
			importantWidget.title = appContext.getString(R.string.important)
			importantWidget.count = importantCount
			importantWidget.setOnClickListener {
				val list = items?.let { fragment.filterImportant(it) } ?: listOf()
				fragment.showEventsSimple(appContext.getString(R.string.important_events_INT_ARG, list.size), list)
			}

			fragment.model.add(importantWidget)
		}

		// filters
		filters?.let {
			// A filter whose tree copy comes back null is left out. getFilteredItems is a lambda,
			// so each click computes the list again from the captured items and tree copy, while
			// the count is taken once here.
			it.forEach { entry ->
				tree.deepCopySimple(entry.value)?.let { treeCopy ->
					val getFilteredItems = { items?.filter { treeCopy.shouldShowItem(it) } ?: listOf() }

					val eventsFilterWidget = EventsFilterWidget(entry.key)
					eventsFilterWidget.paddingTopPx = 0.dp
					eventsFilterWidget.paddingBottomPx = 2.dp
					eventsFilterWidget.title = entry.key
					// Removing a filter writes the preferences first and then posts the saved map
					// again, so the next emission no longer contains this entry.
					eventsFilterWidget.setCancelOnClick(View.OnClickListener {
						// remove item from filter
						CityguidePrefs.removeNewEventsFilter(entry.key)
						// update livedata
						fragment.newEventsViewModel.filters.postValue(CityguidePrefs.getNewEventsFilter())
					})
					eventsFilterWidget.count = getFilteredItems().size
					eventsFilterWidget.setOnClickListener {
						// show items of selected filter
						fragment.showEventsSimple("${eventsFilterWidget.title} (${eventsFilterWidget.count})", getFilteredItems())
					}

					fragment.model.add(eventsFilterWidget)
				}
			}
		}

		// show only when there are less than 3 filters defined
		if (filters?.size ?: 0 < 3) {
			val addFilterWidget = NewFilterEventWidget("+ Přidat filtr")
			addFilterWidget.paddingTopPx = 4.dp
			addFilterWidget.paddingBottomPx = 4.dp
			addFilterWidget.title = appContext.getString(R.string.add_filter)
			addFilterWidget.accessibilityContentDescription = fragment.getString(R.string.access_add_filtered_event)
			addFilterWidget.setOnClickListener {
				fragment.showAddFilteredDialog()
			}
			fragment.model.add(addFilterWidget)
		}

		if (items.isNullOrEmpty()) {
			fragment.model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)))
		}
		else {
			// only non-empty groups are counted, the first one gets the top header
			var index = 0
			// Long-term items are left out of the groups here and are reached through the
			// long-term counter; list items carry sectionFull, while the in-memory path passes
			// null.
			fragment.groupedByDate(fragment.filterNotLongterm(items)).entries.forEach { entry ->
				if (entry.value.isNotEmpty()) {
					fragment.model.add(W.listHeaderWidget(entry.key, isFirst = index++ == 0))
					fragment.model.addAll(ListItemResolver.resolve(entry.value.map { ListItem(it, sectionFull) }, fragment.navigator, fragment.activity))
				}
			}
		}
		fragment.w.adapter?.updateDataUsingDiffByIdStr(fragment.model)
		fragment.w.recyclerView?.scrollToPosition(0)

		fragment.w.hideLoading()
	}


}
