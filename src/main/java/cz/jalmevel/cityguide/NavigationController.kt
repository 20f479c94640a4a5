package cz.jalmevel.cityguide

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief

/**
 * Opens the app's screens in MainActivity's container. The dashboard is the root; every other screen goes on the back
 * stack above it. Screens of other areas are built by the functions in their regions below.
 */
class NavigationController(private val activity: MainActivity) {

    private val fragmentManager: FragmentManager get() = activity.supportFragmentManager

    /** Shows the fragment in the container, on the back stack. */
    fun navigate(fragment: Fragment) {
        fragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    /** The dashboard as the root screen: everything above it is dropped. */
    fun navigateToDashboard() {
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager.beginTransaction()
            .replace(R.id.container, DashboardFragment().apply { arguments = bundleOf(TOOLBAR_DONT_SHOW_BACK to true) }, DASHBOARD_TAG)
            .commitAllowingStateLoss()
    }

    fun isDashboardAdded(): Boolean = fragmentManager.findFragmentByTag(DASHBOARD_TAG) != null

    /** A bottom-navigation tab: the tab's screen replaces whatever stands above the dashboard. */
    fun navigateToTabFragment(fragment: Fragment) {
        if (fragmentManager.findFragmentById(R.id.container) === fragment) return
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (fragment !is DashboardFragment) navigate(fragment)
    }

    /** The screen of a section, by its kind (see SchemeHandler.getSectionFragment). */
    fun navigateToSection(brief: SectionBrief) {
        SchemeHandler.getSectionFragment(brief)?.let { navigate(it) }
    }

    fun navigateToDetail(
        item: ItemFull? = null,
        itemGuid: Long? = null,
        sectionColor: Int = ContextCompat.getColor(activity, R.color.defaultSectionColor)
    ) {
        detailScreen(item, itemGuid, sectionColor)?.let { navigate(it) }
    }

    fun navigateToSectionMapFragment(items: ArrayList<ItemFull>, title: String, color: Int, gpxPath: String? = null) {
        sectionMapScreen(items, title, color, gpxPath)?.let { navigate(it) }
    }

    fun navigateToBookings(item: ItemFull) {
        bookingScreen(item)?.let { navigate(it) }
    }

    fun navigateToProfileNotVerified() {
        profileScreen()?.let { navigate(it) }
    }

    fun navigateToSettings() {
        settingsScreen()?.let { navigate(it) }
    }

    fun navigateToTutorial() {
        tutorialScreen()?.let { navigate(it) }
    }

    companion object {
        const val DASHBOARD_TAG = "dashboard"
    }

    // Each area returns its screens from the functions in its region (null: the screen doesn't exist yet, nothing
    // opens). navigateTo… calls whose parameter types belong to an area are written in that area's region.
    // region issue 6
    /** DetailFragment.newInstance(item, itemGuid, sectionColor). Also: navigateToRatingDialogFragment(guid, delegate). */
    fun detailScreen(item: ItemFull?, itemGuid: Long?, sectionColor: Int): Fragment? = null
    // endregion
    // region issue 7
    /** The SectionMapFragment of these items (with the GPX track if given). */
    fun sectionMapScreen(items: ArrayList<ItemFull>, title: String, color: Int, gpxPath: String?): Fragment? =
        cz.jalmevel.cityguide.fragment.SectionMapFragment.newInstance(items, title, color, gpxPath)
    // endregion
    // region issue 8

    // endregion
    // region issue 9
    /** SettingsFragment. Also: navigateToDevMode(url, delegate), navigateToDebugIcon(), navigateToLogger(). */
    fun settingsScreen(): Fragment? = null
    /** TutorialTabFragment. */
    fun tutorialScreen(): Fragment? = null
    // endregion
    // region issue 10
    /** ProfileFragmentEmailNotVerified. */
    fun profileScreen(): Fragment? = cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified()
    // endregion
    // region issue 11

    // endregion
    // region issue 12
    /** BookingFragment.newInstance(item). Also: navigateToDefects2(), navigateToDefect2(defect). */
    fun bookingScreen(item: ItemFull): Fragment? = null
    // endregion
    // region issue 13

    // endregion
}

/** Fragment argument: the screen is a tab of the bottom navigation, its toolbar shows no back arrow. */
const val TOOLBAR_DONT_SHOW_BACK = "TOOLBAR_DONT_SHOW_BACK"
