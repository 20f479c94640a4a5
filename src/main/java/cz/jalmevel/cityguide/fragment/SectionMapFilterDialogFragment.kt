/*
 * Shows the map's filter options as a dialog anchored to the top right, with one checkable row per
 * filter option from the parent fragment's view model. onCreateDialog inflates the layout and sets
 * a layout manager and adapter on its recycler, then loadData fills the adapter through showData.
 * Each row's toggle writes the choice into NewFilterPrefs for the view model's section id. A
 * gesture detector watches touches on the recycler without consuming them, and a rightward fling
 * dismisses the dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.viewModel.MapViewModelNew
import cz.jalmevel.cityguide.viewModel.NewFilterPrefs
import cz.jalmevel.cityguide.widget.SectionMapFilterWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

class SectionMapFilterDialogFragment : MyBaseDynamicWidgetDialogFragment() {

    /**
     * Classifies a fling by comparing travel along each axis with SWIPE_MIN_DISTANCE and absolute
     * speed with SWIPE_THRESHOLD_VELOCITY; only a rightward swipe has an effect. Example: a drag
     * from x=50 to x=200 at 300 px/s travels 150 > 120 at 300 > 200, so the dialog closes.
     */
    inner class RecyclerViewOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // Without both start and end events no distance can be measured, so the default
            // handling decides.
            if (e1 == null || e2 == null) return super.onFling(e1, e2, velocityX, velocityY)
            // Branches are tested in order, so a fling that qualifies both horizontally and
            // vertically counts as horizontal.
            if (e1.x - e2.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Swipe left
            } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Swipe right
                dialog?.dismiss()
            } else if (e1.y - e2.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // Swipe up
            } else if (e2.y - e1.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // Swipe down
            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())
    }

    /**
     * Receives every touch on the recycler through the item touch listener set in onCreateDialog
     * and reports flings to RecyclerViewOnGestureListener.
     */
    val detector = GestureDetectorCompat(activity, RecyclerViewOnGestureListener())

    /**
     * Runs the base loading first, then fills the adapter from the view model's filters.
     */
    override fun loadData() {
        super.loadData()
        showData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters: the layout manager and adapter are set on the recycler found in the inflated
     * layout, and loadData runs only after the adapter exists, because showData pushes its rows
     * into that adapter.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // before we start, init our main recycler, inflate xml, find recycler in xml,
        // create adapter if needed, load data
        this.initAdditional()

        // prepare recyclerview
        if (this.recyclerView?.parent == null)
            this.recyclerView = RecyclerView(requireContext())
        else {
            this.recyclerView = null
            this.recyclerView = RecyclerView(requireContext())
        }

        // activity reference
        val activity = requireActivity()

        // inflat xml resource
        val v = activity.layoutInflater.inflate(R.layout.dialog_filter, null)

        // find recycler inside xml
        this.recyclerView = v.findViewById(R.id.recyclerView)

        // create layout manager
        this.layoutManager = LinearLayoutManager(activity)

        // set width for recycler
        this.recyclerView?.layoutParams?.width = 320.getDp()

        // manually create layout manager for recycler
        if (this.recyclerView?.layoutManager == null)
            this.recyclerView?.layoutManager = layoutManager

        // create adapter
        if (adapter == null)
            // Kept when already present, so a recreated dialog reuses the existing adapter.
            adapter = createAdapter()

        // load data for adapter
        this.loadData()

        // set adapter for recycler
        if (this.recyclerView?.adapter == null)
            this.recyclerView?.adapter = adapter

        // create dialog
        val dialog = AlertDialog.Builder(requireActivity(), R.style.FilterDialogTheme)
            .setView(v)
            .create()

        // Feeds touches to the gesture detector so swipes can be recognised over the list.
        this.recyclerView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                detector.onTouchEvent(e)
                // Returning false lets the recycler keep handling scrolls and row taps itself.
                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }
        })

        // Anchors the dialog to the top-right corner with no margins and applies the filter dialog
        // animation.
        dialog.window?.attributes?.gravity = Gravity.TOP or Gravity.RIGHT
        dialog.window?.attributes?.horizontalMargin = 0F
        dialog.window?.attributes?.verticalMargin = 0F

        dialog.window?.attributes?.windowAnimations = R.style.FilterDialogAnimation

        return dialog
    }

    // this code is for one purpose .. populating recycler
    private fun showData() {

        // The view model is scoped to the parent fragment, so without one there is nothing to
        // show.
        if (this.parentFragment == null) return

        // get view model
        val mapViewModel: MapViewModelNew? =
            ViewModelProviders.of(requireParentFragment()).get(MapViewModelNew::class.java)

        // if null exit
        if (mapViewModel == null) return

        // if null exit
        if (mapViewModel.filters == null) return

        // get data to populate recycler
        mapViewModel.filters!!.observeOnce(object : Observer<HashMap<Option, Boolean>> {
            // observeOnce delivers a single value; a null map throws at the !! below. Each entry
            // becomes one widget in the map's iteration order, which a HashMap does not tie to
            // insertion order.
            override fun onChanged(map: HashMap<Option, Boolean>?) {
                // create main data model
                val model = MyDynamicWidgetListModel()

                // list - data for widget because of constructor
                val widgets = mutableListOf<SectionMapFilterWidget>()

                // create list from map of items
                val dataList = map!!.map { item ->
                    SectionMapFilterWidget().apply {
                        // A null option name falls back to a blank label.
                        text = item.key.name ?: ""
                        checked = item.value
                        icon = Icon(item.key.iconUrl)
                        setOnCheckedChanges(object : CompoundButton.OnCheckedChangeListener {
                            override fun onCheckedChanged(
                                buttonView: CompoundButton?,
                                isChecked: Boolean
                            ) {
                                // Options without a value cannot be stored, so toggling them
                                // leaves preferences unchanged.
                                val optionValue = item.key.value ?: return

                                // Passes -1 as the section when the view model has no section id.
                                NewFilterPrefs(mapViewModel?.sectionGuid?.value ?: -1).setFilter(optionValue, isChecked)
                            }
                        })
                    }
                }

                // add all items from dataList into widgets variable
                widgets.addAll(dataList.toMutableList())

                // set data into main data model .. just add as a parameter
                model.addAll(widgets)

                // update data inside list adapter
                adapter?.updateData(model)
            }
        })
    }

    override fun initAdditional() {}

    companion object {
        /**
         * Fling thresholds: more than 120 pixels of travel and more than 200 pixels per second
         * along the same axis.
         */
        private val SWIPE_MIN_DISTANCE = 120
        private val SWIPE_THRESHOLD_VELOCITY = 200
    }

}
