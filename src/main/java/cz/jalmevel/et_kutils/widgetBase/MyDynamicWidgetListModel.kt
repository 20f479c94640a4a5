/*
 * Ordered rows that the adapter displays and diffs against; updateAll does nothing when the
 * adapter is null.
 */
package cz.jalmevel.et_kutils.widgetBase

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** The rows of a widget list, in order. */
class MyDynamicWidgetListModel : ArrayList<MyDynamicWidget<*>>() {

    /**
     * Returns the list itself, not a copy.
     */
    val items: MyDynamicWidgetListModel
        get() = this

    /** Re-binds every row of this model that [adapter] shows. */
    fun updateAll(adapter: MyDynamicWidgetRecyclerAdapter?) {
        forEach { adapter?.updateWidget(it) }
    }
}
