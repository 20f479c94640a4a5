/*
 * Builds a tabbed panel from `containerTypes`, with one HTML text page and one custom tab view per
 * entry. The pages go to a `WizardPagerAdapter` on a `CustomViewPager`. The `TabLayout` is then
 * linked to that pager, which creates the tabs. Afterwards each created tab gets its prepared
 * custom view by index. `setTabBackground` gives each tab a coloured background with rounded top
 * corners.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.tabs.TabLayout
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.ContainerType
import cz.jalmevel.cityguide.view.CustomViewPager
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class ContainnerWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_container

    /**
     * When this is null or empty, no pages or tab views are built.
     */
    var containerTypes: ArrayList<ContainerType>? = null

    override fun bind(holder: DynamicViewHolder) {
        val itemView = holder.itemView
        val pages = ArrayList<TextView>()

        val tabViews = ArrayList<View>()
        containerTypes?.forEach {
            val page = TextView(itemView.context)
            page.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Each entry's `text` is read as HTML. The page uses the entry's `color` as its
            // background and its `textColor` for the text.
            page.text = Html.fromHtml(it.text)
            page.setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
            page.setBackgroundColor(it.color)
            page.setLineSpacing(0f, 1.5f)
            page.setTextColor(it.textColor)

            pages.add(page)


            // The view is inflated without a parent, so no layout params come from XML, and they
            // are set by hand below.
            val tabView = LayoutInflater.from(itemView.context).inflate(R.layout.layout_container_tab, null)
            tabView?.findViewById<TextView>(R.id.titleTextView)?.text = it.name
            if (tabView != null) {
                tabView.findViewById<TextView>(R.id.titleTextView).setTextColor(it.textColor)
                tabView.findViewById<AppCompatImageView>(R.id.iconImageView).setImageDrawable(it.icon)
                tabView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                setTabBackground(tabView.findViewById<LinearLayout>(R.id.contentLinearLayout), it.color)


                tabViews.add(tabView)
            }
        }

        val wizardPagerAdapter = WizardPagerAdapter(pages)
        itemView.findViewById<CustomViewPager>(R.id.viewPager).adapter = wizardPagerAdapter
        itemView.findViewById<CustomViewPager>(R.id.viewPager).setSwipeEnabled(true)
        itemView.findViewById<CustomViewPager>(R.id.viewPager).setCountBiggestContent(true)
        // Uses the page count as the offscreen limit so that every page stays attached. With three
        // entries, for example, the limit is 3.
        itemView.findViewById<CustomViewPager>(R.id.viewPager).offscreenPageLimit = pages.size

        // Linking creates one tab per adapter page, so `tabCount` follows `pages.size`. This must
        // run before the loop that assigns custom views.
        itemView.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(itemView.findViewById<CustomViewPager>(R.id.viewPager))
        itemView.findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        // Tab `i` takes the tab view built from entry `i`.
        for (i in 0 until itemView.findViewById<TabLayout>(R.id.tabLayout).tabCount) {
            val tab: TabLayout.Tab? = itemView.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)
            tab?.customView = tabViews[i]
            // Only tabs after the first get the extra top margin.
            if (i > 0) {
                val params = tab?.view?.layoutParams as? ViewGroup.MarginLayoutParams
                params?.topMargin = getDp(20) // value (integer) is the margin value in pixel you want to set
                tab?.view?.layoutParams = params
            }
        }
        // Selects the first tab. With no tabs, `getTabAt(0)` returns null.
        itemView.findViewById<TabLayout>(R.id.tabLayout)?.selectTab(itemView.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0))
    }

    /**
     * `RoundRectShape` takes four x/y radius pairs in the order top-left, top-right, bottom-right,
     * bottom-left. With the first four values at 10 dp and the rest at 0, only the top corners are
     * rounded. The null inset leaves the shape solid.
     */
    fun setTabBackground(view: View, color: Int) {
        val radius: Float = getDp(10f)
        val topCorners = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)

        val r = RoundRectShape(topCorners, null, null)
        val shape = ShapeDrawable(r)
        shape.paint.color = color

        view.background = shape
    }

}
