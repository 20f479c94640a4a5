/*
 * Shows the categories of a FilterConf, taken from the arguments, as rows in a dynamic widget list
 * that the user can tick. Each tick changes the category objects of filterConf in place.
 * onCreateDialog inflates the list and creates the adapter. loadData then calls showData to build
 * the widgets before the adapter is attached and the AlertDialog is built. Pressing OK hands the
 * edited filterConf to the parent MpItemCreateFragment through categoriesChosen.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.widget.MPFilterRowWidget
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityLinearLayoutManager
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class MpCategoryPickerDialog : MyBaseDynamicWidgetDialogFragment() {
    override var title = "Výběr kategorií"

    /**
     * Read again from the arguments on each showData call. The OK button sends whichever object
     * this holds at that moment.
     */
    var filterConf: FilterConf? = null

    companion object {
        const val FILTER_CONF = "FILTER_CONF"
        /**
         * The configuration is stored as a Parcelable under FILTER_CONF, and showData reads it
         * back under the same key.
         */
        fun newInstance(filterConf: FilterConf): MpCategoryPickerDialog {
            return MpCategoryPickerDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(FILTER_CONF, filterConf)
                }
            }
        }
    }

    override fun loadData() {
        super.loadData()
        showData()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initAdditional()
        if (recyclerView?.parent != null) {
            recyclerView = null
        }
        val layout = requireActivity().layoutInflater.inflate(R.layout.fragment_my_dynamic_base_dialog, null)
        recyclerView = layout.findViewById(R.id.recyclerView)
        layoutManager = EtAccessibilityLinearLayoutManager(requireContext(), recyclerView!!, accessibilityIsList)

        if (recyclerView?.layoutManager == null) {
            recyclerView?.layoutManager = layoutManager
        }
        val padding = 0.getDp()
        recyclerView?.setPadding(padding, padding, padding, 0)

        // An adapter that already exists is kept, so only the first dialog creation builds one.
        // loadData then refills it through showData before it is set on the newly inflated
        // recycler.
        if (adapter == null) {
            adapter = createAdapter()
        }
        loadData()

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
        }

        return initDialog(layout)
    }

    fun showData() {
        println("XXX init dialog showData")
        val data = MyDynamicWidgetListModel()
        // If the argument is missing or is not a FilterConf, filterConf becomes null and the
        // adapter is updated with an empty list.
        filterConf = arguments?.getParcelable(FILTER_CONF) as? FilterConf
        filterConf?.let { fc ->
            fc.categories?.forEach { category ->
                val main = category.main
                // A category without subcategories is itself a checkable row in the primary colour
                // with white text. A category with subcategories gets a non-checkable header
                // instead, followed by one checkable row per subcategory. A missing id falls back
                // to "-1".
                if (category.subCategories.isNullOrEmpty()) {
                    MPFilterRowWidget(category.main?.id ?: "-1").apply {
                        backgroundColorRes = cz.jalmevel.cityguide.R.color.primaryEtColor
                        textColorRes = cz.jalmevel.cityguide.R.color.white
                        text = category.main?.name ?: ""
                        isChecked = main?.checked == true
                        tintColor = appContext.getETColor(cz.jalmevel.cityguide.R.color.white)
                        setOnCheckedChanges { _, isChecked ->
                            main?.checked = isChecked
                        }
                        data.add(this)
                    }
                } else {
                    TextWidget().apply {
                        text = category.main?.name ?: ""
                        paddingLeftPx = 24.getDp()
                        textSizePx = 18f.getDp()
                        textColorRes = cz.jalmevel.cityguide.R.color.white
                        backgroundColor = appContext.getETColor(cz.jalmevel.cityguide.R.color.primaryEtColor)
                        data.add(this)
                    }
                }
                category?.subCategories?.forEach { subCategory ->
                    MPFilterRowWidget(subCategory.id ?: "-1").apply {
                        text = subCategory.name ?: ""
                        isChecked = subCategory.checked == true
                        tintColor = appContext.getETColor(cz.jalmevel.cityguide.R.color.primaryEtColor)
                        // At click time the listener looks up the category in the current
                        // filterConf by main id and ticks the matching subcategory. It then sets
                        // main.checked from all of that category's subcategories. With two
                        // subcategories, ticking one makes main true, and unticking it again makes
                        // main false. If no category matches, main becomes false.
                        setOnCheckedChanges { _, isChecked ->
                            val cat = filterConf?.categories?.firstOrNull { it.main?.id == main?.id }
                            cat?.subCategories?.firstOrNull { it.id == subCategory.id }?.checked = isChecked
                            // main category stays checked while any of its subcategories is checked
                            main?.let { it.checked = cat?.subCategories?.any { it.checked == true } ?: false}
                        }
                        data.add(this)
                    }
                }
            }
        }
        adapter?.updateData(data)
    }

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(requireContext(), MyMapperContext())
    }


    /**
     * OK reports a result only when filterConf is set and the parent fragment is an
     * MpItemCreateFragment. In any other case the dialog closes without calling categoriesChosen.
     */
    override fun initDialog(layout: View): Dialog {
        var builder = AlertDialog.Builder(requireContext())
            .setView(layout)
            .setPositiveButton(appContext.getString(R.string.ok)) { _, _ ->
                this.filterConf?.let { fc ->
                    (parentFragment as? MpItemCreateFragment)?.categoriesChosen(fc)

                }
            }

        return builder.create()
    }
}
