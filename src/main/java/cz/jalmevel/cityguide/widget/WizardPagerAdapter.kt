/*
 * Hands a ViewPager a fixed list of ready-made views, adding a page's view to the container when
 * it is needed and removing it when the pager drops it.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/** Pages that are plain views. */
class WizardPagerAdapter(private val pages: List<View>) : PagerAdapter() {

    override fun getCount() = pages.size

    /**
     * An identity check is enough, because instantiateItem returns the page view itself as its
     * key.
     */
    override fun isViewFromObject(view: View, page: Any) = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position].also { container.addView(it) }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)
}
