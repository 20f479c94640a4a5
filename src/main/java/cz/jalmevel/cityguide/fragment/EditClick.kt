/*
 * Runs as a () -> Unit action. It fetches the section's marketplace configuration, then pushes an
 * MpItemCreateFragment onto the detail fragment's child back stack. Only the finished result is
 * handled.
 */
package cz.jalmevel.cityguide.fragment

import android.net.Uri
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.toast

/**
 * Opens the editor on the user's marketplace item, with the fields and categories of its section (loaded from the
 * server first, by the slug in the section's url), over the item's detail ([fragment]) as its child, which hears the
 * saved item (IItemChangedDelegate).
 */
class EditClick(private val item: MPItem, private val section: SectionBrief, private val fragment: Fragment) : () -> Unit {
    override fun invoke() {
        // The slug comes from the section url's slug query parameter, else from the item's parent;
        // with neither, the click does nothing. For example, a url ending in ?slug=bikes gives
        // bikes.
        val slug = section.url?.let { Uri.parse(it).getQueryParameter("slug") } ?: item.parent?.slug ?: return
        MPItemsRepository.fetchMpItems(slug, true).observeOnceWhenFinished(fragment) { response ->
            if (response.status == Status.LOADING) return@observeOnceWhenFinished
            if (response.status == Status.SUCCESS) {
                fragment.childFragmentManager.beginTransaction().apply {
                    // Added rather than replaced, so the detail stays underneath; a null section
                    // title becomes an empty string.
                    add(R.id.containerCoordinatorLayout,
                        MpItemCreateFragment.newInstance(item, response.data?.filterConf, response.data?.basicConf, section.title ?: ""))
                    // On the child back stack, back closes the editor before the detail.
                    addToBackStack(null)
                    commit()
                }
            } else {
                fragment.toast("ERROR: ${response.message}")
            }
        }
    }
}
