/*
 * Gives every screen the activity's navigator, sets the toolbar's back arrow on each resume and
 * answers the back key. Subclasses extend prepareNavigation, which onResume calls with the
 * attached activity, and override onBackPressed to keep the key for themselves.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.TOOLBAR_DONT_SHOW_BACK

/** Base of the app's screens: the navigator, the toolbar set up on each resume, and the back key. */
abstract class BaseFragment : Fragment() {

    /**
     * Null while the fragment is detached or hosted by an activity that isn't MainActivity.
     */
    val navigator: NavigationController?
        get() = (activity as? MainActivity)?.navigator

    /** Whether the toolbar shows the back arrow: not for tab screens (argument TOOLBAR_DONT_SHOW_BACK). */
    val showBack: Boolean
        get() = arguments?.getBoolean(TOOLBAR_DONT_SHOW_BACK, false) != true

    /** Sets up the activity's toolbar and bottom navigation for this screen; runs on each resume. */
    open fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from a pushed screen restores this screen's toolbar
        // setup; requireActivity throws if the fragment is detached.
        prepareNavigation(requireActivity())
    }

    /** The back key: false when this screen handled it itself, true to let the activity go back. */
    open fun onBackPressed(): Boolean = true
}
