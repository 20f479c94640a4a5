/*
 * Base for dialogs that show a list of widget rows: a subclass fills the rows and may replace the
 * adapter, the title or the dialog itself. onCreateDialog fixes the order of these steps.
 * initAdditional runs before anything is read, so a subclass can set title, accessibilityIsList or
 * adapter there. loadData runs once an adapter exists but before it is attached.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityLinearLayoutManager

/**
 * A dialog showing a widget list. [onCreateDialog] calls [initAdditional], inflates
 * `R.layout.fragment_my_dynamic_base_dialog`, gives its `recyclerView` an [EtAccessibilityLinearLayoutManager],
 * creates [adapter] with [createAdapter] if there is none, calls [loadData], attaches the adapter and returns
 * [initDialog] (by default an AlertDialog with [title] and the list).
 */
abstract class MyBaseDynamicWidgetDialogFragment : DialogFragment() {
    var recyclerView: RecyclerView? = null
    var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Created only when still null, so an adapter set beforehand, or one left by an earlier
     * onCreateDialog on this instance, is kept.
     */
    var adapter: MyDynamicWidgetRecyclerAdapter? = null

    open var title: String = ""
    /**
     * Read once, when the layout manager is built.
     */
    open val accessibilityIsList: Boolean = true

    open fun createAdapter(): MyDynamicWidgetRecyclerAdapter = MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())

    open fun initAdditional() {}

    open fun loadData() {}

    open fun initDialog(layout: View): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(title).setView(layout).create()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initAdditional()
        // No parent is passed, so the layout params of the XML root are dropped and the dialog
        // supplies them.
        val layout = requireActivity().layoutInflater.inflate(R.layout.fragment_my_dynamic_base_dialog, null)
        val recycler = layout.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView = recycler
        recycler.layoutManager = EtAccessibilityLinearLayoutManager(requireContext(), recycler, accessibilityIsList)
            .also { layoutManager = it }
        if (adapter == null) adapter = createAdapter()
        loadData()
        recycler.adapter = adapter
        return initDialog(layout)
    }
}
