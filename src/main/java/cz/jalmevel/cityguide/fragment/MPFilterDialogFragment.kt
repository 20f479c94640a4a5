/*
 * Shows a dialog listing filter categories, each as a header switch followed by a switch row for
 * each of its subcategories, built from a FilterConf read from the parent fragment's view model.
 * onCreateDialog inflates the layout and wires the list, then loadData calls showData with the
 * value observeOnce delivers. Every switch edits that same FilterConf object in place and posts it
 * back to the view model. A header toggle spreads to its subcategory rows. A subcategory toggle
 * recomputes its header's state. A right swipe over the list closes the dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.widget.MPFilterRowWidget
import cz.jalmevel.cityguide.widget.MpFilterHeaderWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import kotlin.math.abs

/**
 * recyclerView, adapter and layoutManager are not declared here, so they come from
 * MyBaseDynamicWidgetDialogFragment; this class only decides how they are filled and shown.
 */
class MPFilterDialogFragment: MyBaseDynamicWidgetDialogFragment() {

    var sectionGuid: Long? = null

    /**
     * onCreateDialog calls this only when the base class has no adapter yet.
     */
    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())
    }

    override fun initAdditional() {

    }

    /**
     * Gets every touch the list sees through the item touch listener added in onCreateDialog; its
     * gesture listener acts only on flings.
     */
    val detector = GestureDetectorCompat(
        activity,
        RecyclerViewOnGestureListener()
    )

    /**
     * Background color for every header widget; rows use their own tint instead.
     */
    var sectionColor = getETColor(appContext, R.color.primaryEtColor)

    /**
     * The order matters: the layout is inflated, the list is taken from it, the layout manager and
     * adapter are set, data loading starts, and only then is the dialog built around the view.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        initAdditional()

        if (recyclerView?.parent == null) {

            recyclerView = RecyclerView(requireContext())
        } else {
            recyclerView = null
            recyclerView = RecyclerView(requireContext())
        }

        val inflater: LayoutInflater = requireActivity().layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_filter, null)

        // The list actually used is the one in dialog_filter, replacing any RecyclerView assigned
        // just above.
        recyclerView = dialogView.findViewById(R.id.recyclerView)

        layoutManager = LinearLayoutManager(activity)
        // A layout manager already on the list is kept, while the new one is still stored in the
        // field.
        if (recyclerView?.layoutManager == null) {
            recyclerView?.layoutManager = layoutManager
        }

        if (adapter == null) {
            adapter = createAdapter()
        }


        // Loading starts before the adapter is attached; showData writes through the adapter
        // field, so rows reach the list once the adapter is set below.
        loadData()

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
        }

        val dialog = AlertDialog.Builder(requireActivity(), R.style.FilterDialogTheme)
            .setView(dialogView)
            .create()

        // Feed touches to the swipe detector without consuming them
        recyclerView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Returning false means the list never takes over the gesture, so rows still get taps
            // and their switches still toggle.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                detector.onTouchEvent(e)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })

        // Anchors the dialog to the top-right corner with no margins and uses a custom enter/exit
        // animation style.
        dialog.window?.let { window ->

            window.attributes?.let {
                it.gravity = (Gravity.TOP or Gravity.RIGHT)
                it.horizontalMargin = 0f
                it.verticalMargin = 0f
                it.windowAnimations = R.style.FilterDialogAnimation
            }

        }


        return dialog
    }


    /**
     * If the parent fragment does not implement MpItemsViewModelInterface, or has no filterConf,
     * showData is never called and the list keeps what super.loadData left.
     */
    override fun loadData() {
        super.loadData()

        (parentFragment as? MpItemsViewModelInterface)?.mpItemsViewModel?.filterConf?.let { filterConf ->

            observeOnce(filterConf, object : Observer<FilterConf?> {
                override fun onChanged(mpItemFilterConf: FilterConf?) {

                    showData(mpItemFilterConf)
                }
            })

        }
    }


    /**
     * Turns the categories into one flat list: a header, then its subcategory rows, category by
     * category. A missing id becomes "-1" and a missing name becomes empty. A null conf gives an
     * empty list.
     */
    fun showData(mpItemFilterConf: FilterConf?) {
        val newData = MyDynamicWidgetListModel()

        mpItemFilterConf?.categories?.forEach { category ->

            category.main?.let { main ->

                newData.add(

                    MpFilterHeaderWidget(main.id ?: "-1").apply {

                        headerText = main.name ?: ""
                        backgroundColor = sectionColor
                        checked = main.checked
                        // Toggling a header toggles all of its subcategories
                        onCheckedChanges = CompoundButton.OnCheckedChangeListener { _, isChecked ->

                            mpItemFilterConf.categories?.firstOrNull {
                                // The category is looked up again in the conf by header id rather
                                // than through the captured main, so the first category with that
                                // id is the one changed.
                                it.main?.id == main.id
                            }?.main?.checked = isChecked

                            mpItemFilterConf.categories?.firstOrNull {
                                it.main?.id == main.id
                            }?.subCategories?.forEach { subCategory ->
                                subCategory.checked = isChecked

                                // Each subcategory's row widget is found in the adapter's current
                                // model by idString; rows not found there are skipped, while the
                                // conf value is still set.
                                val widget = adapter?.model?.firstOrNull {
                                    it.idString == subCategory.id
                                }

                                (widget as? MPFilterRowWidget)?.switchFromParent(isChecked)

                            }

                            (parentFragment as? MpItemsViewModelInterface)?.mpItemsViewModel?.filterConf?.postValue(
                                mpItemFilterConf
                            )
                        }
                    }
                )
            }

            // Rows are added right after their header, so the header stays on top of its group.
            category.subCategories?.let { subCategories ->

                subCategories.forEach { subCategory ->

                    newData.add(
                        MPFilterRowWidget(subCategory.id ?: "-1").apply {
                            text = subCategory.name ?: ""
                            isChecked = subCategory.checked
                            tintColor = getETColor(appContext, R.color.primaryEtColor)

                            setOnCheckedChanges(CompoundButton.OnCheckedChangeListener { _, isChecked ->

                                mpItemFilterConf.categories?.firstOrNull {
                                    // The lookup matches on header id; if category.main is null,
                                    // this matches the first category whose main is also null.
                                    it.main?.id == category.main?.id
                                }?.subCategories?.firstOrNull {
                                    it.id == subCategory.id
                                }?.checked = isChecked

                                // Example: three subcategories with two checked. Checking the
                                // third leaves none whose checked differs from true, so item is
                                // null and the header becomes checked.
                                if (isChecked) {
                                    // Header gets checked once no subcategory is left unchecked
                                    val item = mpItemFilterConf.categories?.firstOrNull {
                                        it.main?.id == category.main?.id
                                    }?.subCategories?.firstOrNull {
                                        it.checked != isChecked
                                    }

                                    if (item == null) {
                                        mpItemFilterConf.categories?.firstOrNull {
                                            it.main?.id == category.main?.id
                                        }?.main?.checked = true

                                        // The header widget is found by the category's header id
                                        // and updated through changeCheckWithoutChange.
                                        val mainCategory = adapter?.model?.firstOrNull {
                                            it.idString == category.main?.id
                                        }
                                        (mainCategory as? MpFilterHeaderWidget)?.changeCheckWithoutChange(
                                            true
                                        )
                                    }
                                } else {
                                    // Unchecking any one subcategory unchecks the header right
                                    // away. For example, with all three checked, unchecking one
                                    // sets the header to false.
                                    mpItemFilterConf.categories?.firstOrNull {
                                        it.main?.id == category.main?.id
                                    }?.main?.checked = false

                                    val mainCategory = adapter?.model?.firstOrNull {
                                        it.idString == category.main?.id
                                    }
                                    (mainCategory as? MpFilterHeaderWidget)?.changeCheckWithoutChange(
                                        false
                                    )
                                }

                                (parentFragment as? MpItemsViewModelInterface)?.mpItemsViewModel?.filterConf?.postValue(
                                    mpItemFilterConf
                                )

                            })
                        }
                    )

                }
            }
        }

        // The diff matches rows by idString, so rows whose id stays the same are updated rather
        // than recreated.
        adapter?.updateDataUsingDiffByIdStr(newData)
    }

    companion object {
        /**
         * Swipe distance is in pixels between the fling's start and end points, and velocity is in
         * pixels per second.
         */
        private const val SWIPE_MIN_DISTANCE = 120
        private const val SWIPE_THRESHOLD_VELOCITY = 200

        /**
         * Arguments are an empty Bundle; sectionGuid and sectionColor are public fields the caller
         * may set after creating the fragment.
         */
        fun newInstance(): MPFilterDialogFragment {
            val dialogFragment = MPFilterDialogFragment()

            val args = Bundle()
            dialogFragment.arguments = args

            return dialogFragment
        }
    }

    /**
     * It is an inner class so it can reach the fragment's dialog when dismissing.
     */
    inner class RecyclerViewOnGestureListener : GestureDetector.SimpleOnGestureListener() {


        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (e1 != null && e2 != null) {
                // Example: a start x of 500 and an end x of 300 give 200, which is over 120, so
                // with enough speed this counts as a left swipe. The same numbers in the opposite
                // direction take the right-swipe branch, which dismisses the dialog.
                if (e1.x - e2.x > SWIPE_MIN_DISTANCE
                    && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                ) {
                    //Left swipe
                } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE
                    && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                ) {
                    //Right swipe
                    dialog?.dismiss()
                } else if (e1.y - e2.y > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
                ) {
                    //Up swipe
                } else if (e2.y - e1.y > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
                ) {
                    //Down swipe
                }
            }
            // SimpleOnGestureListener returns false here, so the fling is never reported as
            // consumed.
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

}
