/*
 * Combines a list of item guids with the date limits of a SectionViewModel. itemsFiltered reloads
 * when itemsGuids changes and refilters when the items or either date changes. setSectionVM must
 * be called before itemsFiltered is first read, because the lazy block subscribes to the dates
 * only once.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.model.ItemFull
import java.util.TreeMap

/** The new events screen's data: the saved filters, and the items of a list opened from the overview. */
class NewEventsViewModel : ViewModel() {

    private var sectionViewModel: SectionViewModel? = null

    /** The screen's section view model, whose from/to dates limit [itemsFiltered]. */
    fun setSectionVM(viewModel: SectionViewModel) {
        sectionViewModel = viewModel
    }

    /** The saved filters: name (query) → lowercased values. */
    val filters = MutableLiveData<TreeMap<String, Set<String>>?>()

    val itemsGuids = MutableLiveData<List<Long>>()

    /** The items of [itemsGuids] within the from/to dates. */
    val itemsFiltered: LiveData<List<ItemFull>> by lazy {
        val items = Transformations.switchMap(itemsGuids) { db.itemDao().loadByGuids(it) }
        MediatorLiveData<List<ItemFull>>().also { result ->
            val update = Observer<Any?> {
                // Without a section view model, the items pass unfiltered.
                items.value?.let { list -> result.value = sectionViewModel?.filterByDates(list) ?: list }
            }
            result.addSource(items, update)
            sectionViewModel?.let {
                result.addSource(it.filterFrom, update)
                result.addSource(it.filterTo, update)
            }
        }
    }
}
