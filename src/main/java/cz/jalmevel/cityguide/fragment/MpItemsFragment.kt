/*
 * Lists a marketplace section's items as text rows, and lets the toolbar open the category filter
 * or the new-item editor. showData() gives the view model either a full http url or the section's
 * slug, and the rows are drawn from its filteredItems. The add item appears only once basicConf
 * has a value, because each change of basicConf rebuilds the menu. Errors end the loading state
 * and show a dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.viewModel.MpItemsViewModel
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 * A marketplace section: its items, narrowed by the categories checked in the filter dialog. An item opens its
 * detail; the toolbar opens the filter and the editor of a new item. The section's url names the marketplace's slug
 * (`cityguide://marketplace?slug=<slug>`), or is the full url of its items.
 */
class MpItemsFragment : BaseDynamicWidgetFragmentV2(), MpItemsViewModelInterface {

    override val mpItemsViewModel: MpItemsViewModel by lazy { ViewModelProvider(this).get(MpItemsViewModel::class.java) }

    val section: SectionBrief? get() = arguments?.getSerializable(SECTION) as? SectionBrief

    val slug: String? get() = section?.url?.let { Uri.parse(it).getQueryParameter("slug") }

    override fun onCreate(savedInstanceState: Bundle?) {
        section?.let { section ->
            section.title?.let { sectionTitle = it }
            // The colour is stored without the hash, so ff8800 becomes #ff8800. parseColor throws
            // on text that isn't a colour.
            if (section.color.isNotBlank()) sectionColor = Color.parseColor("#${section.color}")
        }
        super.onCreate(savedInstanceState)
        mpItemsViewModel.error.observe(this) { error ->
            hideLoading()
            // A missing title or subtitle shows as an empty string.
            context?.showOkDialog(error.title ?: "", error.subtitle ?: "")
        }
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: android.view.MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createCapitalTextMenuItem("Filtr") {
            // The tag check keeps repeated taps from opening a second filter dialog.
            if (childFragmentManager.findFragmentByTag(FILTER_TAG) == null)
                MPFilterDialogFragment.newInstance().show(childFragmentManager, FILTER_TAG)
        }
        // A new item needs the section's field configuration
        val basicConf = mpItemsViewModel.basicConf.value ?: return
        createCapitalTextMenuItem("Přidat") {
            // With no filter loaded, the editor gets an empty FilterConf. With no slug, it gets an
            // empty string.
            navigator?.navigateToMpItemCreate(copy(mpItemsViewModel.filterConf.value ?: FilterConf()), slug ?: "", sectionTitle, basicConf)
        }
    }

    /** Loads the section's items again (also when coming back from the editor) and lists those in checked categories. */
    override fun showData() {
        w.showLoading()
        val url = section?.url
        // A slug always wins. Otherwise an http url goes to customUrl, and in any other case
        // slugname is set to the slug, which is then null.
        if (slug == null && url != null && url.startsWith("http")) mpItemsViewModel.customUrl.value = url
        else mpItemsViewModel.slugname.value = slug
        mpItemsViewModel.filteredItems.observe(viewLifecycleOwner) { items -> showItems(items) }
        mpItemsViewModel.basicConf.observe(viewLifecycleOwner) { activity?.invalidateOptionsMenu() }
    }

    private fun showItems(items: List<MPItem>?) {
        hideLoading()
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            items?.forEach { item ->
                add(TextWidget().apply {
                    // Missing parts are left out. For example, title Bike, price 250.0 and no
                    // place give Bike and 250 Kč on two lines.
                    text = listOfNotNull(item.title, item.price?.let { "${it.toLong()} Kč" }, item.location?.place).joinToString("\n")
                    setOnClickListener { navigator?.navigateToMpItemDetail(item, section) }
                })
            }
        })
    }

    /** The editor unticks the categories it is given, so it gets its own copy. */
    private fun copy(filterConf: FilterConf) = FilterConf(filterConf.categories?.map { group ->
        group.copy(main = group.main?.copy(), subCategories = group.subCategories?.map { it.copy() })
    })

    companion object {
        // This is also the key under which MpItemDetailFragment reads its section.
        const val SECTION = "BUNDLE_KEY_SECTION"
        private const val FILTER_TAG = "dialog_filter"

        fun newInstance(section: SectionBrief) = MpItemsFragment().apply {
            arguments = Bundle().apply { putSerializable(SECTION, section) }
        }
    }
}
