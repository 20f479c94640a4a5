/*
 * A dialog of dynamic widgets for developer settings: a row showing the server address from the
 * arguments and a switch for debug mode. The switch stores the mode through DebugModeUtils and
 * tells the delegate at once. The positive button only reports devModeSaved to the delegate.
 */
package cz.jalmevel.et_kutils.fragments

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import cz.jalmevel.et_kutils.DebugModeUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.DevItemWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 * The developer settings: the content's address and the developer mode switch. A switch is told to [delegate] at once;
 * "save" tells it that the settings are to be applied.
 */
class DevDialogFragment : MyBaseDynamicWidgetDialogFragment() {

    var delegate: IDevModeDelegate? = null

    /**
     * Read from appContext when the fragment is constructed, so it also works before the fragment
     * is attached.
     */
    override var title: String = appContext.getString(R.string.dev_mode)

    /**
     * Needs an attached activity; requireActivity throws otherwise.
     */
    override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())

    override fun loadData() {
        val context = requireContext()
        adapter?.updateData(MyDynamicWidgetListModel().apply {
            // The URL comes from the arguments set by newInstance; without that argument the row
            // shows an empty server.
            add(TextWidget().apply { text = "server: ${requireArguments().getString(URL).orEmpty()}" })
            add(DevItemWidget().apply {
                title = this@DevDialogFragment.title
                // The switch starts from the mode stored now.
                isOn = DebugModeUtils.getDebugMode(context)
                // The new mode is stored as soon as the switch moves, so cancel does not undo it.
                action = { on ->
                    DebugModeUtils.setDebugMode(on, context)
                    delegate?.devModeChanged(on)
                }
            })
        })
    }

    override fun initDialog(layout: View): Dialog = AlertDialog.Builder(requireActivity())
        .setTitle(title)
        .setView(layout)
        .setPositiveButton(R.string.save) { _, _ -> delegate?.devModeSaved() }
        .setNegativeButton(R.string.cancel, null)
        .create()

    companion object {
        const val TAG = "dev_mode"
        private const val URL = "URL"

        // The address travels in the arguments, so it survives the fragment being recreated.
        fun newInstance(url: String) = DevDialogFragment().apply { arguments = bundleOf(URL to url) }
    }
}
