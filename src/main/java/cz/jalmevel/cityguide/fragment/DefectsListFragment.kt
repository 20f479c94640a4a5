/*
 * Builds the defect list section. showData starts the loading state, calls
 * DefectUtils.loadDefects, then asks the server for this device's tickets using the OneSignal user
 * id, with the fragment as lifecycle owner. A successful response is saved locally, and the list
 * is rebuilt from incomplete stored defects followed by the server items. A placeholder is shown
 * when both are empty. The toolbar item and the placeholder open new-defect creation, and each row
 * opens its own defect.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.utils.DefectUtils
import cz.jalmevel.cityguide.utils.toDefect
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.defects.DefectWidgetFactory
import cz.jalmevel.et_kutils.defects.DefectsPrefs
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Fragment showing the list of reported defects
 */
class DefectsListFragment : SectionWidgetFragment() {

    override var sectionTitle: String
            = appContext.getString(R.string.defect_list_fragment_title)

    /**
     * Creates the list widgets for the defects
     */
    val defectWidgetFactory = DefectWidgetFactory()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The indeterminate drawable may be null, so the tint is applied only when it exists.
        view.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable?.setColorFilter(
                sectionColor, PorterDuff.Mode.SRC_IN
        )
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        // The as? cast means bottom navigation is enabled only when the host is a MainActivity;
        // other hosts are skipped.
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createMenuItem(
                appContext.getString(R.string.nova),
                Icon("assets://add_photo", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable
        ) {
            // navigator is nullable, so a tap does nothing when no navigator is attached.
            navigator?.navigateToNewDefect()
        }
    }

    override fun showData() {
        w.showLoading()
        DefectUtils.loadDefects()

        // Load the defects reported from this device
        OneSignal.getDeviceState()?.userId?.let {
            // When the device has no OneSignal user id, no request is made and the observer below
            // is never registered. An id of abc gives the URL ticketListUrl followed by
            // ?userId=abc.
            CityguideClient.instance
                    .import(c.ticketListUrl + "?userId=$it")
                    .observe(this, Observer {
                        (it as? ApiSuccessResponse<CityguidePreparatorResponse>)
                                ?.body?.entities
                                ?.let { ent ->
                                    // Store the loaded defects locally
                                    DefectUtils.saveDefects(ent)

                                    // A fresh model is built for each successful emission, so the
                                    // adapter's content is replaced rather than appended to.
                                    val dataModel = MyDynamicWidgetListModel()

                                    // Locally stored defects that are not completed yet
                                    DefectsPrefs.getInCompleteDefects()?.let {
                                        for (defect in it) {
                                            dataModel.add(defectWidgetFactory.getDefectListWidget(defect, {
                                                navigator?.navigateToDefect(defect)
                                            }))
                                        }
                                    }

                                    // Server items come after the stored incomplete defects, so
                                    // the list shows local entries first.
                                    ent.item?.let {
                                        for (item in it) {
                                            // A null attribute list is replaced with an empty list
                                            // before conversion.
                                            val defect = item.toDefect(ent.attribute ?: listOf())
                                            dataModel.add(defectWidgetFactory.getDefectListWidget(
                                                    defect, {
                                                navigator?.navigateToDefect(defect)
                                            }))
                                        }
                                    }

                                    // Placeholder when there are no defects
                                    if (dataModel.size == 0) dataModel.add(
                                            defectWidgetFactory.getNoDefectsWidget(R.drawable.icon_add_photo_2, onClick = {
                                                navigator?.navigateToNewDefect()
                                            })
                                    )

                                    // When the adapter is null, the built model is discarded.
                                    w.adapter?.updateData(dataModel)
                                }
                        // This sits outside the success branch, so loading is hidden after every
                        // emission, including failed or empty responses.
                        hideLoading()
                    })
        }
    }

    companion object {

        /**
         * @return new instance of the DefectsListFragment
         */
        fun newInstance() = DefectsListFragment()
    }
}
