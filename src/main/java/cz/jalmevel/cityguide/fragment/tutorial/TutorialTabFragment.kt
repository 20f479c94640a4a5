/*
 * Hosts the tutorial pages in a view pager with tab indicators, a next/start button and a skip
 * button. onActivityCreated builds one TutorialFragment per onboarding page the first time and
 * keeps the adapter in a field, then wires the buttons, the page listener and the top insets.
 * setButtonText and the click handler use the same last-page test, so the label always matches
 * what a click does: advance one page, or go to the dashboard on the last page.
 */
package cz.jalmevel.cityguide.fragment.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp

class TutorialTabFragment : BaseFragment() {
    companion object {
        fun newInstance() = TutorialTabFragment()
    }

    /**
     * Survives view recreation, so page fragments are created only once and reused by later views.
     */
    var viewPagerAdapter: TutorialTabFragmentPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(
        R.layout.fragment_tutorial,
        container,
        false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.button).setOnClickListener {
            // Last-page test: the count equals the current index plus one. With 3 pages at index
            // 2, 3 == 3 leads to the dashboard. A null adapter never matches, so a click only
            // advances.
            if (viewPagerAdapter?.count == requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1) {
                navigator?.navigateToDashboard()
            } else {
                requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1, true)
            }
        }
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Only a page selection changes the label; scroll callbacks are ignored.
            override fun onPageSelected(position: Int) {
                setButtonText()
            }

        })

        if (viewPagerAdapter == null) {
            val pages = mutableListOf<BaseFragment>()
            // A null page list leaves the pager empty.
            c.onBoardingPages?.forEach { page ->
                pages.add(TutorialFragment.newInstance(
                    page.title,
                    page.text,
                    page.imageUrl,
                    page.notification
                ))
            }
            viewPagerAdapter = TutorialTabFragmentPagerAdapter(childFragmentManager, pages)

        }

        // The activity's cutout inset is preferred; zero, or a host that is not MainActivity,
        // falls back to the status bar height.
        var top = (activity as? MainActivity)?.cutoutInset ?: 0
        if (top == 0) {
            top = DisplayUtils.getStatusBarHeight(appContext)
        }
        (requireView().findViewById<AppCompatButton>(R.id.skipButton).layoutParams as? FrameLayout.LayoutParams)?.topMargin = top + getDp(16)
        // Top padding keeps page content below the inset, and the skip button is placed 16 dp
        // under it.
        requireView().findViewById<ViewPager>(R.id.viewPager).setPadding(0, top, 0, 0)
        requireView().findViewById<ViewPager>(R.id.viewPager)?.adapter = viewPagerAdapter
        // Runs after the adapter is set, so the tabs are created from the adapter's pages.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        // Called once the adapter is attached so the first label already reflects the page count;
        // a one-page tutorial shows the start label at once.
        setButtonText()

        requireView().findViewById<AppCompatButton>(R.id.skipButton)?.setOnClickListener {
            navigator?.navigateToDashboard()
        }
    }

    /**
     * Needs the view to exist, so it may only run between view creation and destruction.
     */
    fun setButtonText() {
        requireView().findViewById<AppCompatButton>(R.id.button).text =
            if (viewPagerAdapter?.count == requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1) "Začít" else "Další"
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.hideToolbar()
    }

    /**
     * Returns the prebuilt instances from the list rather than creating new ones per position.
     */
    class TutorialTabFragmentPagerAdapter(fragmentManager: FragmentManager, private val fragments: List<BaseFragment>) : FragmentStatePagerAdapter(fragmentManager) {
        override fun getItem(position: Int): BaseFragment = fragments[position]

        override fun getCount(): Int = fragments.size
    }
}
