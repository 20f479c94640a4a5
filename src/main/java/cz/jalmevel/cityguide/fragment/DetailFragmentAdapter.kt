/*
 * Backs a ViewPager2 with one DetailFragment per item, which FragmentStateAdapter creates when
 * that position is needed.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.etColor

/** The pages of a section's pager: one detail per item, in the section's colour. */
class DetailFragmentAdapter(fragment: Fragment, val items: List<ItemFull>) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = items.size

    override fun createFragment(position: Int): Fragment {
        val item = items[position]
        // The colour is hex without '#', so "FF0000" parses as red. A null or blank colour uses
        // defaultSectionColor, and a malformed one makes parseColor throw.
        val color = item.parentSectionBrief?.color?.takeIf { it.isNotBlank() }?.let { Color.parseColor("#$it") } ?: etColor(R.color.defaultSectionColor)
        return DetailFragment.newInstance(item, sectionColor = color)
    }
}
