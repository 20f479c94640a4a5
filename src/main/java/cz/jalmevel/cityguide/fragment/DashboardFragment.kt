/*
 * Shows the home grid of section tiles and the toolbar around it. When the widget provider loads
 * data it calls showData, which takes the dashboard sections from the view model, orders them by
 * positions saved in preferences, runs the additionalFunToShowData hook (by default filling
 * new-item counts) and gives the adapter one tile widget per section. The options menu and the big
 * toolbar are built from the same view model and the shared c settings. When the fragment is a
 * DashboardEditFragment, the toolbar items are skipped and its tiles are flagged as not on the
 * dashboard.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Build
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.BackgroundImageCut
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.DashboardLayoutUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

open class DashboardFragment : BaseDynamicWidgetFragmentV2() {

    var dashboardLayoutUtils = DashboardLayoutUtils()

    /**
     * The provider's loadData is what starts showData on this fragment.
     */
    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter =
            MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())

        override fun loadData() {
            super.loadData()
            this@DashboardFragment.showData()
        }

        override fun initAdditional() {
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            rootView?.setBackgroundColor(Color.WHITE)
            recyclerView?.setPadding(8.getDp(), 8.getDp(), 8.getDp(), 8.getDp())
            // The grid uses the same column count that showData later uses to size tiles and cut
            // backgrounds, so both must agree.
            layoutManager = GridLayoutManager(this@DashboardFragment.context, dashboardLayoutUtils.numberOfColumns())
            // Runs after the default setup, so subclasses can change any of the settings above.
            addToInitAdditional(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Only the plain dashboard gets these items; the edit screen keeps just what super adds.
        if (this !is DashboardEditFragment) {
            if (DevPrefs.isDevOrDebug)
                handleDevMenuItems()
            // A control with a null or blank icon URL becomes a text item; otherwise its icon is
            // tinted with toolbarMenuItemTint. A null value gives an empty title.
            observeOnce(viewModel.controlsRootActionBar, { list ->
                list.forEach { control ->
                    if (control.iconUrl.isNullOrBlank()) {
                        val controlText : String = control.value.orEmpty()
                        createCapitalTextMenuItem(controlText, capitalControlAction(control,this@DashboardFragment))
                    } else {
                        val controlText : String = control.value.orEmpty()
                        val icon = Icon(control.iconUrl, getETColor(appContext, R.color.toolbarMenuItemTint)).drawable
                        createMenuItem(controlText, icon, controlText, controlMenuAction(control, this@DashboardFragment))
                    }
                }
            })
            // A null section list adds no items.
            observeOnce(viewModel.sectionsActionBar, { menuSections ->
                menuSections?.forEach { section ->
                    val icon = Icon(section.iconUrl, getETColor(appContext, R.color.toolbarMenuItemTint)).drawable
                    createMenuItem(section.title.orEmpty(), icon) {
                        sectionMenuAction(section, this@DashboardFragment).invoke()
                    }
                }
            })
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        // With the big toolbar, toolbarType 3 shows it without the bigtoolbar_image bitmap.
        if (c.bigToolbarOnlyDashboard) {
            (activity as? MainActivity)?.showBigToolbar(
                    title = sectionTitle,
                    animateToBig = false,
                    height = c.toolbarSize,
                    bitmapRes =
                        if (c.toolbarType == 3) null
                        else R.drawable.bigtoolbar_image,
                    showHomeButton = true)
            // statusBarColor exists only from Lollipop, and it is left alone when the section has
            // no dark colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sectionColorDark != null)
                activity.window.statusBarColor = sectionColorDark!!
            (activity as? MainActivity)?.hideStatusBar(false)
        } else {
            super.prepareNavigation(activity)
        }
        (activity as? MainActivity)?.handleBottomNavigation(show = true)
    }

    open fun addToInitAdditional(w: BaseWidgetProvider2) {

    }

    fun handleDevMenuItems() {
    }

    // Counts new items for sections that show a bubble count control
    fun loadItemCount(sections: List<SectionBrief>) = runBlocking {
        // runBlocking waits for the launched job, so the caller is held until every count is
        // stored; showData relies on this, as it reads newCountMap right after the default hook
        // returns.
        launch (Dispatchers.Default){
            // The map is created once and kept on the view model, so counts from earlier calls
            // stay unless replaced.
            if (viewModel.newCountMap == null){
                viewModel.newCountMap = HashMap()
            }
            sections.forEach {
                // Only sections with at least one BUBBLE_COUNT control get an entry; the rest read
                // back as null in showData.
                if(it.controls.any { it.type == ControlType.BUBBLE_COUNT.value }){
                    // The count is asked from the item DAO with the section guid and the read time
                    // stored for that section.
                    viewModel.newCountMap?.put(it.guid, App.database.itemDao().getNewItemCount(it.guid, CityguidePrefsCache.sectionReadAt(it.guid)))
                }
            }
        }
    }

    /**
     * Subclasses may replace this to skip or extend count loading; it receives the list already
     * sorted.
     */
    open fun additionalFunToShowData(sections: List<SectionBrief>){
        loadItemCount(sections)
    }
    override fun showData() {
        observeOnce(viewModel.sectionsDashboard, { sections ->
            val storedDashboardSections:Map<Int, Int> = CityguidePrefs.loadDashboardMap()
            // One past the highest saved position, e.g. saved values 0, 3, 1 give 4, and an empty
            // map gives 1; it is passed with the map to the comparator.
            val maxIndex = (storedDashboardSections.values.maxOrNull()?:0)+1

            val sorted = sections.sortedWith(sectionComparator(storedDashboardSections, maxIndex))
            additionalFunToShowData(sorted)
            val columns: Int = dashboardLayoutUtils.numberOfColumns()
            val tileWidth = dashboardLayoutUtils.tileWidth(columns)
            // Ceiling division: 7 sections in 3 columns give 2 full rows plus 1, so 3 rows.
            val rowsSize = sorted.size / columns + if (sorted.size % columns != 0) 1 else 0
            // When a tile background image is configured, it is cut into a columns by rows grid of
            // pieces.
            val backgrounds1DBitmap = c.tileBackgroundBitmapRes?.let { BackgroundImageCut(it, columns, rowsSize) }
            // Tiles built for the edit screen are flagged as not on the dashboard.
            val isDashboard = this !is DashboardEditFragment
            // The whole list is replaced with a fresh model on each showData run.
            w.adapter?.updateData(MyDynamicWidgetListModel().apply {
                // The tile at index i takes the piece at column i % columns and row i / columns,
                // e.g. index 4 with 3 columns takes column 1, row 1.
                sorted.forEachIndexed { index, sec ->
                    add(dashboardLayoutUtils.getWidget(brief = sec,
                            navigator = navigator,
                            columns = columns,
                            width = tileWidth,
                            newItemCount = viewModel.newCountMap?.get(sec.guid),
                            backgroundForTile = backgrounds1DBitmap?.get(index % columns, index / columns), isDashboard = isDashboard))
                }
            })
        })
    }
}
