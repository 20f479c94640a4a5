/*
 * Performs every fragment transaction of MainActivity's container. navigate replaces the screen
 * and pushes the change onto the back stack, while the dashboard and the tabs first empty that
 * stack, so the dashboard, added without a back-stack entry, stays underneath as the root. The
 * other methods build one screen's fragment and hand it to navigate; the rating and developer
 * dialogs are shown over the current screen instead, and lookups by url wait for a single database
 * result.
 */
package cz.jalmevel.cityguide

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.fragment.BookingFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DebugIconFragment
import cz.jalmevel.cityguide.fragment.DefectFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.IRefreshDelegate
import cz.jalmevel.cityguide.fragment.LoggerFragment
import cz.jalmevel.cityguide.fragment.MpItemCreateFragment
import cz.jalmevel.cityguide.fragment.MpItemDetailFragment
import cz.jalmevel.cityguide.fragment.NotImplementedFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.RatingDialogFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.fragments.DevDialogFragment
import cz.jalmevel.et_kutils.fragments.IDevModeDelegate
import cz.jalmevel.et_kutils.observeOnce

/**
 * Opens the app's screens in MainActivity's container. The dashboard is the root; every other screen goes on the back
 * stack above it.
 */
class NavigationController(private val activity: MainActivity) {

    private val fragmentManager: FragmentManager get() = activity.supportFragmentManager

    /** Shows the fragment in the container, on the back stack. */
    fun navigate(fragment: Fragment) {
        // commitAllowingStateLoss lets navigation run after onSaveInstanceState, for example from
        // an asynchronous callback; such a transaction may not survive if the activity is then
        // recreated.
        fragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    /** The dashboard as the root screen: everything above it is dropped. */
    fun navigateToDashboard() {
        // Pops every back-stack entry at once; the replace below isn't added to the back stack, so
        // back from the dashboard leaves the activity.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager.beginTransaction()
            .replace(R.id.container, DashboardFragment().apply { arguments = bundleOf(TOOLBAR_DONT_SHOW_BACK to true) }, DASHBOARD_TAG)
            .commitAllowingStateLoss()
    }

    fun isDashboardAdded(): Boolean = fragmentManager.findFragmentByTag(DASHBOARD_TAG) != null

    /** A bottom-navigation tab: the tab's screen replaces whatever stands above the dashboard. */
    fun navigateToTabFragment(fragment: Fragment) {
        // Reselecting the tab that is already shown does nothing, so its screen keeps its state.
        if (fragmentManager.findFragmentById(R.id.container) === fragment) return
        // Emptying the stack returns the container to the dashboard; any other tab then goes on
        // top of it, so back from a tab returns to the dashboard.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (fragment !is DashboardFragment) navigate(fragment)
    }

    /** The screen of a section, by its kind (see SchemeHandler.getSectionFragment). */
    fun navigateToSection(brief: SectionBrief) {
        // the dashboard's bubble counts the items released since the section was last opened
        CityguidePrefsCache.sectionRead(brief.guid)
        // A kind with no registered screen, or a factory that returns null, falls back to the
        // not-implemented screen.
        navigate(SchemeHandler.getSectionFragment(brief) ?: NotImplementedFragment.newInstance())
    }

    fun navigateToDetail(
        item: ItemFull? = null,
        itemGuid: Long? = null,
        sectionColor: Int = ContextCompat.getColor(activity, R.color.defaultSectionColor)
    ) {
        // Callers pass either the loaded item or only its guid, as SchemeHandler does for links;
        // DetailFragment receives both along with the colour.
        navigate(DetailFragment.newInstance(item, itemGuid, sectionColor))
    }

    fun navigateToSectionMapFragment(items: ArrayList<ItemFull>, title: String, color: Int, gpxPath: String? = null) {
        navigate(SectionMapFragment.newInstance(items, title, color, gpxPath))
    }

    fun navigateToBookings(item: ItemFull) {
        navigate(BookingFragment.newInstance(item))
    }

    fun navigateToProfileNotVerified() {
        navigate(ProfileFragmentEmailNotVerified())
    }

    fun navigateToSettings() {
        navigate(SettingsFragment.newInstance())
    }

    fun navigateToTutorial() {
        navigate(TutorialTabFragment.newInstance())
    }

    companion object {
        /**
         * Tag under which the dashboard is added, so isDashboardAdded can find it.
         */
        const val DASHBOARD_TAG = "dashboard"
    }

    /** The detail of the item whose web address is [url] (a deep link); nothing if no item has it. */
    fun navigateToDetailByUrl(url: String) {
        // observeOnce takes the query's first value and stops observing, so later content changes
        // don't reopen the detail.
        db.itemDao().loadFullByUrl(url).observeOnce(Observer { item -> item?.let { navigateToDetail(it) } })
    }

    /** The rating dialog of a rated guid; once a rating is sent, the delegate reloads what shows it. */
    fun navigateToRatingDialogFragment(guid: String, delegate: IRefreshDelegate) {
        // The name sent with the rating is the signed-in user's name, else their email, else an
        // empty text.
        RatingDialogFragment.newInstance(guid, FirebaseAuthUtils.getName() ?: FirebaseAuthUtils.getEmail() ?: "", delegate).show(fragmentManager, "rating_dialog")
    }

    /** The developer settings (over the current screen), showing the content's address [url]. */
    fun navigateToDevMode(url: String, delegate: IDevModeDelegate) {
        // The delegate is set on the instance rather than passed as an argument, and the dialog is
        // shown under DevDialogFragment.TAG, outside the container.
        DevDialogFragment.newInstance(url).also { it.delegate = delegate }
            .show(fragmentManager, DevDialogFragment.TAG)
    }

    fun navigateToDebugIcon() = navigate(DebugIconFragment())

    fun navigateToLogger() = navigate(LoggerFragment())

    fun navigateToMpItemDetail(item: MPItem, section: SectionBrief?) =
        navigate(MpItemDetailFragment.newInstance(item, section))

    fun navigateToMpItemCreate(filterConf: FilterConf, slug: String, title: String,
                               basicConf: BasicConf?) =
        navigate(MpItemCreateFragment.newInstance(filterConf, slug, title, basicConf))

    /** A new defect report. */
    fun navigateToNewDefect() = navigate(DefectFragment.newInstance(null))

    /** A defect: the form while it isn't sent, else what the server says of it. */
    fun navigateToDefect(defect: Defect) =
        navigate(DefectFragment.newInstance(defect))
}

/** Fragment argument: the screen is a tab of the bottom navigation, its toolbar shows no back arrow. */
const val TOOLBAR_DONT_SHOW_BACK = "TOOLBAR_DONT_SHOW_BACK"
