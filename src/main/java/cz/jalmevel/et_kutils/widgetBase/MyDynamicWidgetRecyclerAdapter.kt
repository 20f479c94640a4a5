package cz.jalmevel.et_kutils.widgetBase

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Shows a [MyDynamicWidgetListModel]: the view type of a row is its widget's layout id. [itemTouchHelper], when set,
 * is handed to every widget's bindItemTouchHelper (drag and drop).
 */
open class MyDynamicWidgetRecyclerAdapter(val context: Context, val mapper: MyMapperContext) :
    RecyclerView.Adapter<MyDynamicWidget.DynamicViewHolder>() {

    var model = MyDynamicWidgetListModel()
        private set

    var itemTouchHelper: ItemTouchHelper? = null

    override fun getItemCount() = model.size

    override fun getItemViewType(position: Int) = model[position].viewLayoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MyDynamicWidget.DynamicViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: MyDynamicWidget.DynamicViewHolder, position: Int) {
        val widget = model[position] as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
        widget.boundAdapter = this
        widget.bindDefault(holder)
        widget.bind(holder)
        widget.bindItemTouchHelper(holder, itemTouchHelper)
    }

    fun updateData(model: MyDynamicWidgetListModel) {
        this.model = model
        notifyDataSetChanged()
    }

    /** Keeps the rows of the widgets that stay (same id, or the same instance for widgets without id). */
    fun updateDataUsingDiff(model: MyDynamicWidgetListModel) = diff(model) { a, b ->
        a === b || (a.id != -1L && a.id == b.id && a.javaClass == b.javaClass)
    }

    /** Keeps the rows whose idString stays. */
    fun updateDataUsingDiffByIdStr(model: MyDynamicWidgetListModel) = diff(model) { a, b -> a.idString == b.idString }

    fun updateWidget(widget: MyDynamicWidget<*>) {
        val index = model.indexOf(widget)
        if (index >= 0) notifyItemChanged(index)
    }

    private fun diff(newModel: MyDynamicWidgetListModel, same: (MyDynamicWidget<*>, MyDynamicWidget<*>) -> Boolean) {
        val old = model
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newModel.size
            override fun areItemsTheSame(o: Int, n: Int) = same(old[o], newModel[n])
            override fun areContentsTheSame(o: Int, n: Int) =
                old[o].getHash() != null && old[o].getHash() == newModel[n].getHash()
        })
        // A copy: a caller that refills the same model for the next update still has its old rows compared
        model = MyDynamicWidgetListModel().also { it.addAll(newModel) }
        result.dispatchUpdatesTo(this)
    }
}
