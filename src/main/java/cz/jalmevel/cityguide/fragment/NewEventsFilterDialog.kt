/*
 * Dialog for building a new events filter from the section's filter tree. loadData takes the
 * section and events view models from the parent fragment, then calls showData. showData observes
 * the tree and renders it as widgets on each update. initDialog builds a non-cancelable alert and
 * wires its buttons through a DialogShowListener once the dialog is shown. ApplyFiltersListener
 * later reads this fragment's view models to save the chosen filter.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.FilterUsage
import cz.jalmevel.cityguide.viewModel.NewEventsViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class NewEventsFilterDialog: MyBaseDynamicWidgetDialogFragment() {

    companion object {
        fun newInstance() = NewEventsFilterDialog()
    }

    var okButton: Button? = null
    var cancelButton: Button? = null

    override var title: String = appContext.getString(R.string.new_events_filter_dialog_title)

    override val accessibilityIsList: Boolean = true

    /**
     * Stays null when the dialog has no parent fragment, so showData then observes nothing.
     */
    internal var sectionViewModel: SectionViewModel? = null

    internal var eventsViewModel: NewEventsViewModel? = null

    override fun loadData() {
        super.loadData()
        parentFragment?.let { parent ->
            sectionViewModel = ViewModelProviders.of(parent).get(SectionViewModel::class.java)
            eventsViewModel = ViewModelProviders.of(parent).get(NewEventsViewModel::class.java)
        }
        showData()
    }

    override fun initDialog(layout: View): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()

        // The listener gets both this fragment and the dialog, so click handlers can reach the
        // view models and dismiss.
        dialog.setOnShowListener(DialogShowListener(this, dialog))

        return dialog
    }

    fun showData() {
        // Only the first delivered tree gets its selection cleared
        var resetFilter = true
        // The observer is tied to this fragment's lifecycle and runs again on every tree change.
        sectionViewModel?.filterTree?.observe(this) { tree ->
            if (resetFilter) {
                tree.updateFromValuesSet(emptySet())
                resetFilter = false
            }

            // Both buttons are enabled again on each delivery, once a tree exists.
            okButton?.isEnabled = true
            cancelButton?.isEnabled = true

            val model = MyDynamicWidgetListModel()
            model.addAll(tree.renderToWidgets(FilterUsage.NEW_EVENTS))

            // The widget list is rebuilt from scratch on every change and handed to the adapter as
            // a diff.
            adapter?.updateDataUsingDiff(model)
        }
    }
}
