/*
 * Fills a section's list from one of two sources. When the section has a filter control, it uses
 * SectionViewModel's filtered sections; otherwise it uses the database. showData() tries the
 * filtered path first, and if that doesn't apply it observes the section's full record by guid and
 * resolves its items into widgets. The filtered path also puts chips of the active filters above
 * the items, and the toolbar gets a filter item for the same dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.filters.FilterHelper
import cz.jalmevel.cityguide.filters.FilterUsage
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/** A list section: its items, one row each; a row opens the item's detail in the section's pager. */
class SectionListFragment : SectionWidgetFragment() {

    override fun showData() {
        // A true return means the filter observer now fills the list.
        if (showFiltered()) return
        // Read from the arguments: showData can come before onActivityCreated has set `section`.
        val guid = (arguments?.getSerializable("BUNDLE_KEY_SECTION") as? SectionBrief)?.guid ?: section.guid
        db.sectionDao().loadFullByGuid(guid).observe(viewLifecycleOwner, Observer { sectionFull ->
            val model = MyDynamicWidgetListModel()
            // With no record, the list is emptied and loading still ends.
            sectionFull?.let { full -> model.addAll(ListItemResolver.resolve(full.items.map { ListItem(it, full) }, navigator, activity)) }
            w.adapter?.updateData(model)
            w.hideLoading()
        })
    }

    // a section with a filter control lists the items that its filter tree lets through, under the chips
    // of the chosen filters, and opens the filter dialog from the toolbar and the chips
    private val sectionViewModel: SectionViewModel by viewModels()

    /**
     * A control counts as a filter when its type equals ControlType.FILTER's value.
     */
    private fun hasFilter(controls: List<ControlFull>) = controls.any { it.type == ControlType.FILTER.value }

    private fun showFilterDialog() = FilterHelper.showFilterDialog(section.guid, sectionColor, childFragmentManager, FilterUsage.REGULAR)

    private fun showFiltered(): Boolean {
        if (!hasFilter(section.controls)) return false
        sectionViewModel.sectionGuid.value = section.guid
        sectionViewModel.filteredSections(setOf(ControlType.FILTER), sectionViewModel.sections)?.observe(viewLifecycleOwner, Observer { sections ->
            val full = sections.firstOrNull() ?: return@Observer
            val model = MyDynamicWidgetListModel()
            sectionViewModel.filterTree.value?.let { tree ->
                tree.showFilterDialog = { showFilterDialog() }
                // Chips are added only while some filter is active.
                if (tree.getActiveFiltersGrouped().isNotEmpty()) model.add(tree.renderToChips(null))
            }
            model.addAll(ListItemResolver.resolve(full.items.map { ListItem(it, full) }, navigator, activity))
            w.adapter?.updateData(model)
            w.hideLoading()
        })
        return true
    }

    override fun handleControlsToolbar(controls: List<ControlFull>) {
        super.handleControlsToolbar(controls)
        // Added after the base class's toolbar items.
        if (hasFilter(controls)) createMenuItem(getString(R.string.filter), null) { showFilterDialog() }
    }

    companion object {
        fun newInstance(section: SectionBrief) = SectionListFragment().apply {
            arguments = Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", section) }
        }
    }
}
