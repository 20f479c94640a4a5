package cz.jalmevel.cityguide

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.IRefreshDelegate
import cz.jalmevel.cityguide.fragment.RatingDialogFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.et_kutils.observeOnce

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
        // the dashboard's bubble counts the items released since the section was last opened
        CityguidePrefsCache.sectionRead(brief.guid)
        navigate(SchemeHandler.getSectionFragment(brief) ?: notImplementedScreen())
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
    fun detailScreen(item: ItemFull?, itemGuid: Long?, sectionColor: Int): Fragment? =
        DetailFragment.newInstance(item, itemGuid, sectionColor)

    /** The detail of the item whose web address is [url] (a deep link); nothing if no item has it. */
    fun navigateToDetailByUrl(url: String) {
        db.itemDao().loadFullByUrl(url).observeOnce(Observer { item -> item?.let { navigateToDetail(it) } })
    }

    /** The rating dialog of a rated guid; once a rating is sent, the delegate reloads what shows it. */
    fun navigateToRatingDialogFragment(guid: String, delegate: IRefreshDelegate) {
        RatingDialogFragment.newInstance(guid, FirebaseAuthUtils.getName() ?: FirebaseAuthUtils.getEmail() ?: "", delegate).show(fragmentManager, "rating_dialog")
    }
    // endregion
    // region issue 7
    /** The SectionMapFragment of these items (with the GPX track if given). */
    fun sectionMapScreen(items: ArrayList<ItemFull>, title: String, color: Int, gpxPath: String?): Fragment? =
        cz.jalmevel.cityguide.fragment.SectionMapFragment.newInstance(items, title, color, gpxPath)
    // endregion
    // region issue 8

    // endregion
    // region issue 9
    fun settingsScreen(): Fragment? = cz.jalmevel.cityguide.fragment.SettingsFragment.newInstance()

    fun tutorialScreen(): Fragment? = cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment.newInstance()

    /** The developer settings (over the current screen), showing the content's address [url]. */
    fun navigateToDevMode(url: String, delegate: cz.jalmevel.et_kutils.fragments.IDevModeDelegate) {
        cz.jalmevel.et_kutils.fragments.DevDialogFragment.newInstance(url).also { it.delegate = delegate }
            .show(fragmentManager, cz.jalmevel.et_kutils.fragments.DevDialogFragment.TAG)
    }

    fun navigateToDebugIcon() = navigate(cz.jalmevel.cityguide.fragment.DebugIconFragment())

    fun navigateToLogger() = navigate(cz.jalmevel.cityguide.fragment.LoggerFragment())

    /** The placeholder of a screen that the app doesn't have. */
    fun notImplementedScreen(): Fragment = cz.jalmevel.cityguide.fragment.NotImplementedFragment.newInstance()
    // endregion
    // region issue 10
    /** ProfileFragmentEmailNotVerified. */
    fun profileScreen(): Fragment? = cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified()
    // endregion
    // region issue 11
    fun navigateToMpItemDetail(item: cz.jalmevel.cityguide.model.MPItem, section: SectionBrief?) =
        navigate(cz.jalmevel.cityguide.fragment.MpItemDetailFragment.newInstance(item, section))

    fun navigateToMpItemCreate(filterConf: cz.jalmevel.cityguide.model.FilterConf, slug: String, title: String,
                               basicConf: cz.jalmevel.cityguide.model.BasicConf?) =
        navigate(cz.jalmevel.cityguide.fragment.MpItemCreateFragment.newInstance(filterConf, slug, title, basicConf))
    // endregion
    // region issue 12
    fun bookingScreen(item: ItemFull): Fragment? = cz.jalmevel.cityguide.fragment.BookingFragment.newInstance(item)

    /** A new defect report. */
    fun navigateToDefects2() = navigate(cz.jalmevel.cityguide.fragment.DefectFragment.newInstance(null))

    /** A defect: the form while it isn't sent, else what the server says of it. */
    fun navigateToDefect2(defect: cz.jalmevel.et_kutils.defects.Defect) =
        navigate(cz.jalmevel.cityguide.fragment.DefectFragment.newInstance(defect))
    // endregion
    // region issue 13

    // endregion
}

/** Fragment argument: the screen is a tab of the bottom navigation, its toolbar shows no back arrow. */
const val TOOLBAR_DONT_SHOW_BACK = "TOOLBAR_DONT_SHOW_BACK"
