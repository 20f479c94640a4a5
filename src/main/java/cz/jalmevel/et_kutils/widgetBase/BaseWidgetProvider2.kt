/*
 * The lifecycle of a list of dynamic widgets inside a fragment. createView wires up the views,
 * keeps [adapter] across recreations of the view and hands control to the initAdditional and
 * loadData hooks. swipeToRefresh may be called before or after the view exists. The loading
 * indicator can be toggled from any thread.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityLinearLayoutManager

/**
 * The widget list of a fragment. The fragment owns one (usually `object : BaseWidgetProvider2() {…}`) and returns
 * `w.createView(inflater, container, accessibilityIsList)` from its `onCreateView`, which:
 * 1. inflates `R.layout.fragment_my_dynamic_base` (a [SwipeRefreshLayout] `swipeLayout`, disabled until
 *    [swipeToRefresh], around the [RecyclerView] `recyclerView`, plus the [ProgressBar] `progressBar`) into [rootView];
 * 2. calls [initAdditional], where [recyclerView] and [rootView] can be styled and [layoutManager] replaced;
 * 3. attaches [layoutManager], by default an [EtAccessibilityLinearLayoutManager] with `accessibilityIsList`;
 *    applies [scrollBarHeight] (the scroll bar's size in px; below 0 keeps the default);
 * 4. creates [adapter] with [createAdapter] if there is none;
 * 5. calls [loadData] (the base does nothing: the fragment's override puts the rows into [adapter], e.g. through the
 *    fragment's showData);
 * 6. attaches [adapter] to [recyclerView].
 * [showLoading] / [hideLoading] show and hide the progress bar from any thread.
 */
abstract class BaseWidgetProvider2 {
    var adapter: MyDynamicWidgetRecyclerAdapter? = null
    var recyclerView: RecyclerView? = null
    var rootView: View? = null
    var layoutManager: RecyclerView.LayoutManager? = null
    var swipeLayout: SwipeRefreshLayout? = null
    var progressBar: ProgressBar? = null
    /**
     * Below 0 means the recycler keeps its default scroll bar size.
     */
    var scrollBarHeight: Int = -1

    abstract fun createAdapter(): MyDynamicWidgetRecyclerAdapter

    open fun initAdditional() {}

    open fun loadData() {}

    fun createView(inflater: LayoutInflater, container: ViewGroup?, accessibilityIsList: Boolean = true): View {
        val root = inflater.inflate(R.layout.fragment_my_dynamic_base, container, false)
        rootView = root
        val recycler = root.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView = recycler
        swipeLayout = root.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).apply { isEnabled = false }
        // A refresh action set before this view existed is attached to the new swipe layout.
        onRefresh?.let { swipeToRefresh(it) }
        progressBar = root.findViewById(R.id.progressBar)
        // Reset, so a layout manager from an earlier view is not reused; initAdditional may set a
        // new one.
        layoutManager = null
        initAdditional()
        recycler.layoutManager = layoutManager
            ?: EtAccessibilityLinearLayoutManager(root.context, recycler, accessibilityIsList).also { layoutManager = it }
        if (scrollBarHeight >= 0) recycler.scrollBarSize = scrollBarHeight
        // An existing adapter is reused, so the rows it holds survive the view being recreated.
        if (adapter == null) adapter = createAdapter()
        // loadData runs before the adapter is attached, so the first layout already has its rows.
        loadData()
        recycler.adapter = adapter
        return root
    }

    /** The pull-to-refresh action, kept when it is set before the view exists (a fragment's onCreate). */
    private var onRefresh: (() -> Unit)? = null

    /** Pull to refresh calls [onRefresh]; the caller stops the spinner through [swipeLayout]. */
    fun swipeToRefresh(onRefresh: () -> Unit) {
        this.onRefresh = onRefresh
        // Before createView these calls do nothing; createView attaches the stored action later.
        swipeLayout?.isEnabled = true
        swipeLayout?.setOnRefreshListener { onRefresh() }
    }

    fun showLoading() = onMain { progressBar?.visible(true) }

    fun hideLoading() = onMain { progressBar?.visible(false) }

    private fun onMain(action: () -> Unit) {
        // Off the main thread the action is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
    }
}
