/*
 * Shows filter controls as a list of widgets inside a dialog pinned to the top-right of the
 * screen, and closes it on a left-to-right fling over the list. newInstance packs colour, section
 * id, usage mode and optional width into arguments, and onCreate unpacks them. onCreateDialog
 * inflates the layout, attaches the adapter and calls loadData, which leads to showData. showData
 * picks which LiveData to observe according to filterUsage and diffs each rebuilt widget list into
 * the adapter. The date-range widgets write picked dates into the view models shared with the
 * parent fragment, and observers keep each picker's bounds consistent with the other date.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.cityguide.filters.FilterUsage
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.DateFilterWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FilterDialogFragmentFinal : MyBaseDynamicWidgetDialogFragment() {

    /**
     * Gesture detector fed from the list's item-touch listener; its listener only acts on
     * horizontal flings.
     */
    val detector = GestureDetectorCompat(activity, RecyclerViewOnGestureListener())

    /**
     * Both view models are scoped to the parent fragment, so the dialog reads and writes the same
     * filter state the parent sees; requireParentFragment throws if this fragment is not hosted as
     * a child.
     */
    private val preparatorViewModel: CityguideViewModel by viewModels({ requireParentFragment() })
    internal val sectionViewModel: SectionViewModel by viewModels({ requireParentFragment() })

    /**
     * Default colour, replaced by the "screenColor" argument in onCreate.
     */
    var sectionColor = getETColor(appContext, R.color.primaryEtColor)
    var sectionGuid: Long? = null
    var filterUsage: FilterUsage = FilterUsage.REGULAR
    /**
     * Zero means no width override; onCreateDialog applies the width only when it is positive.
     */
    var dialogWidthDp = 0

    companion object {
        /**
         * Keys must match those read in onCreate. If widthDp is null the key is absent, getInt
         * later yields 0, and the layout's own width is kept.
         */
        fun newInstance(screenColor: Int, sectionGuid: Long, filterUsage: FilterUsage,
                        widthDp: Int? = null) = FilterDialogFragmentFinal().apply {
            arguments = Bundle().apply {
                putInt("screenColor", screenColor)
                putLong("sectionGuid", sectionGuid)
                putSerializable("filterUsage", filterUsage)
                widthDp?.let { putInt("dialogWidthDp", it) }
            }
        }

        /**
         * Distance threshold compared with raw MotionEvent coordinates, so it is in pixels.
         */
        private const val SWIPE_MIN_DISTANCE = 120
        /**
         * Compared with GestureDetector fling velocity, in pixels per second.
         */
        private const val SWIPE_THRESHOLD_VELOCITY = 200
    }

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt and getLong return 0 for missing keys, so each let runs whenever arguments exist;
        // a missing sectionGuid becomes 0. Any exception leaves the remaining defaults as they
        // are.
        try {
            arguments?.getInt("screenColor")?.let {
                sectionColor = it
            }
            arguments?.getLong("sectionGuid")?.let {
                sectionGuid = it
            }
            arguments?.getSerializable("filterUsage")?.let {
                (it as? FilterUsage)?.let { filterUsage = it }
            }
            arguments?.getInt("dialogWidthDp")?.let {
                dialogWidthDp = it
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initAdditional()
        recyclerView = if (recyclerView?.parent == null) {
            RecyclerView(requireContext())
        } else {
            recyclerView = null
            RecyclerView(requireContext())
        }

        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_filter, null)
        // The list shown in the dialog is the one inside the inflated layout.
        recyclerView = view?.findViewById(R.id.recyclerView)

        layoutManager = LinearLayoutManager(activity)

        if (dialogWidthDp > 0) {
            // The dp extension converts the width to pixels, for example 300 becomes 300 times the
            // display density.
            recyclerView?.layoutParams?.width = dialogWidthDp.dp
        }

        if (recyclerView?.layoutManager == null) recyclerView?.layoutManager = layoutManager
        // The adapter must exist before loadData, because update in showData pushes new lists
        // through adapter and would drop them if it were null.
        if (adapter == null) adapter = createAdapter()
        loadData()
        if (recyclerView?.adapter == null) recyclerView?.adapter = adapter

        val builder = AlertDialog.Builder(requireActivity(), R.style.FilterDialogTheme)
        val dialog = builder.setView(view).create()

        // Every intercepted event is passed to the detector, and returning false lets the list
        // keep scrolling and delivering clicks to its items.
        recyclerView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                detector.onTouchEvent(e)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })

        // Pins the dialog to the top-right corner with no margin and uses the filter dialog's own
        // window animation.
        dialog.window?.attributes?.apply {
            gravity = Gravity.TOP or Gravity.RIGHT
            horizontalMargin = 0f
            verticalMargin = 0f
            windowAnimations = R.style.FilterDialogAnimation
        }

        return dialog
    }

    override fun loadData() {
        super.loadData()
        // Registers the observers that fill the list, so it must follow the adapter setup in
        // onCreateDialog.
        showData()
    }

    private fun showData() {

        // Rebuilds the whole list, date-range widgets first and then the tree's widgets. With a
        // null tree and showFromTo true the list holds just the four date-range entries. When
        // neither is requested it returns early and the previous list stays.
        fun update(tree: FilterTree?,
                   showFromTo: Boolean? = sectionViewModel.filterFromTo.value) {
            if (tree == null && showFromTo != true) return
            val newList = MyDynamicWidgetListModel()
            if (showFromTo == true) newList.addAll(renderFromToWidgets())
            tree?.let {
                newList.addAll(it.renderToWidgets(filterUsage))
            }
            adapter?.updateDataUsingDiff(newList)
        }

        // MAPBOX_LAYER and MAPBOX_STYLE take their tree from the parent-scoped preparator model.
        // The date row still depends on the section model's filterFromTo flag.
        when (filterUsage) {
            FilterUsage.MAPBOX_LAYER -> {
                preparatorViewModel.layerFilterTree
                        .observe(this, Observer { update(it) })
            }
            FilterUsage.MAPBOX_STYLE -> {
                preparatorViewModel.styleFilterTree
                        .observe(this, Observer { update(it) })
            }
            FilterUsage.NEW_EVENTS -> {
                // Passing null leaves only the date row, and it appears only while filterFromTo is
                // true; otherwise update returns without changing the list.
                sectionViewModel.filterFrom.observe(this, Observer { update(null) })
                sectionViewModel.filterTo.observe(this, Observer { update(null) })
            }
            else -> {
                sectionViewModel.filterTree.observe(this, Observer { update(it) })
                // Toggling the flag rebuilds the list with the current tree, adding or removing
                // the date row.
                sectionViewModel.filterFromTo.observe(this, { update(sectionViewModel.filterTree.value, it) })
            }
        }
    }

    internal fun renderFromToWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val now = Calendar.getInstance()
        // Two years from now; this is the From picker's ceiling whenever no To date is set.
        val twoY = Calendar.getInstance().apply { add(Calendar.YEAR, 2) }

        // Each picker opens on today. The chosen day is posted at 00:00, with seconds and
        // milliseconds kept from the current time. postValue delivers on the main thread later, so
        // the observers below react after the picker closes.
        val newDatePicker = { calLV: MutableLiveData<Calendar> ->
            DatePickerDialog.newInstance(
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        val cal = Calendar.getInstance().also {
                            it.set(year, monthOfYear, dayOfMonth, 0, 0)
                        }
                        calLV.postValue(cal)
                    },
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            ).apply {
                accentColor = getETColor(appContext, R.color.primaryEtColor)
            }
        }

        // Tapping the widget shows its picker under a fixed tag in the parent fragment manager.
        // The cancel control posts null, which clears that bound of the filter.
        val newDateWidget = { label: String, picker: DatePickerDialog, tag: String,
                              calLV: MutableLiveData<Calendar> ->
            DateFilterWidget().apply {
                this.label = label
                onClick = View.OnClickListener { picker.show(parentFragmentManager, tag) }
                onCancelClick = View.OnClickListener { calLV.postValue(null) }
            }
        }

        // Formats as day, full month name, year, with Czech month names whatever the device
        // locale.
        val formatDate = { calendar: Calendar ->
            val format = SimpleDateFormat("d. MMMM. yyyy", Locale("cs", "CZ"))
            val date = Date().apply {
                time = calendar.timeInMillis
            }
            format.format(date)
        }

        // From is limited to between today and the current To date, or two years ahead when To is
        // unset. To may not precede the current From date, or today. For example, with To set to
        // 10 June, the From picker stops at 10 June.
        return newDatePicker(sectionViewModel.filterFrom).let { dateDatepickerFrom ->
            newDatePicker(sectionViewModel.filterTo).let { dateDatepickerTo ->
                dateDatepickerFrom.maxDate = (sectionViewModel.filterTo.value ?: twoY)
                dateDatepickerFrom.minDate = Calendar.getInstance()
                dateDatepickerTo.minDate = (sectionViewModel.filterFrom.value ?: Calendar.getInstance())

                val dateWidgetFrom = newDateWidget(
                        "od:",
                        dateDatepickerFrom, "DatepickerdialogFrom",
                        sectionViewModel.filterFrom)
                val dateWidgetTo = newDateWidget(
                        "do:",
                        dateDatepickerTo,
                        "DatepickerdialogTo",
                        sectionViewModel.filterTo)

                //observers
                sectionViewModel.filterFrom.observe(this, Observer { newCal ->
                    if (newCal == null) {
                        dateWidgetFrom.value = ""
                        // Clearing "from" restores today as the floor of "to".
                        dateDatepickerTo.minDate = Calendar.getInstance()
                    } else {
                        dateWidgetFrom.value = formatDate(newCal)
                        dateDatepickerTo.minDate = newCal
                    }
                    dateWidgetFrom.updateAdapter()
                })
                sectionViewModel.filterTo.observe(this, Observer { newCal ->
                    if (newCal == null) {
                        dateWidgetTo.value = ""
                        // Clearing To restores the two-year ceiling on From.
                        dateDatepickerFrom.maxDate = twoY
                    } else {
                        dateWidgetTo.value = formatDate(newCal)
                        dateDatepickerFrom.maxDate = newCal
                    }
                    dateWidgetTo.updateAdapter()
                })

                // Each date widget is followed by a divider.
                return listOf(
                        dateWidgetFrom, W.filterDividerWidget(),
                        dateWidgetTo, W.filterDividerWidget()
                )
            }
        }
    }

    /**
     * Called first in onCreateDialog; there is nothing extra to set up here.
     */
    override fun initAdditional() {
    }

    /**
     * Of the four fling directions only left-to-right has an effect, which is to dismiss the
     * dialog.
     */
    inner class RecyclerViewOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {

            // Null events skip the direction checks and fall back to the default handling.
            if (e1 == null || e2 == null) return super.onFling(e1, e2, velocityX, velocityY)
            // Checks run in order with horizontal first, so a diagonal fling that passes both
            // tests counts as horizontal. Example: x moving from 100 to 300 (200 px, more than
            // 120) at velocityX 500 dismisses the dialog.
            if (e1.x - e2.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {       // right to left swipe
            } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {   // left to right swipe
                dialog?.dismiss()
            } else if (e1.y - e2.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {   // bottom to up swipe
            } else if (e2.y - e1.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // top to bottom swipe
            }
            // The default result from SimpleOnGestureListener is false, so the fling is never
            // reported as consumed.
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }
}
