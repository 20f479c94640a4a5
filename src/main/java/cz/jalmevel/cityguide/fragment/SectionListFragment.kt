package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/** A list section: its items, one row each; a row opens the item's detail in the section's pager. */
class SectionListFragment : SectionWidgetFragment() {

    override fun showData() {
        DB.sectionDao().loadFullByGuid(section.guid).observe(viewLifecycleOwner, Observer { sectionFull ->
            val model = MyDynamicWidgetListModel()
            sectionFull?.let { full -> model.addAll(ListItemResolver.resolve(full.items.map { ListItem(it, full) }, navigator, activity)) }
            w.adapter?.updateData(model)
            w.hideLoading()
        })
    }

    companion object {
        fun newInstance(section: SectionBrief) = SectionListFragment().apply {
            arguments = Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", section) }
        }
    }
}
