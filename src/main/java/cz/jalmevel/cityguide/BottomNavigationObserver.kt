/*
 * Rebuilds the activity's bottom navigation bar each time the observed list of section briefs
 * changes. Each call restyles the bar, empties both the activity's fragment list and the menu,
 * then adds one fragment and one menu item for every brief that SchemeHandler turns into a
 * fragment. The selection listener maps an item id back to that fragment list and hands the
 * fragment to the activity's navigator, so the list and the menu must be rebuilt together.
 */
package cz.jalmevel.cityguide

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.lifecycle.Observer
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

class BottomNavigationObserver(val activity: MainActivity) : Observer<List<SectionBrief>> {

    override fun onChanged(list: List<SectionBrief>?) {
        // The unchecked state set comes first and the checked one second, so checked items get the
        // selected color and every other item gets the non-selected one.
        val colorStates = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)),
            intArrayOf(
                appContext.getETColor(R.color.navigationBarNonSelected),
                appContext.getETColor(R.color.navigationBarSelected)
            )
        )

        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).itemIconTintList = colorStates
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).itemTextColor = colorStates
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).setItemBackgroundResource(R.color.navigationBarBackground)
        // Clearing the fragments here keeps each item id equal to its fragment's position plus
        // one; stale fragments would shift that mapping.
        activity.fragments.clear()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.clear()
        // The list is forced non-null, so a null emission throws here.
        list!!.forEachIndexed { index, brief ->
            SchemeHandler.getSectionFragment(brief)?.apply {
                // The flag is added to any arguments the fragment already has instead of replacing
                // them.
                arguments = (arguments ?: Bundle()).apply {
                    putBoolean(TOOLBAR_DONT_SHOW_BACK, true)
                }
            }?.also {
                activity.fragments.add(it)
                // Item id is the fragment's position + 1. A brief without a fragment adds neither a
                // fragment nor a menu item.
                activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.add(0, activity.fragments.size, 0, brief.title).also {
                    it.icon = (activity.stateListTab(brief.iconUrl))
                }
            }
        }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener { item ->
            return@setOnNavigationItemSelectedListener if (activity.fragments.size > item.itemId - 1) {
                activity.navigator.navigateToTabFragment(activity.fragments[item.itemId - 1])
                true
            } else {
                false
            }
        }
    }
}
