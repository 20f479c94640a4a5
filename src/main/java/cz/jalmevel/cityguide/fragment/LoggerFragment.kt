/*
 * Shows the log lines buffered by a Timber tree, newest first; the tree collects only once
 * something plants it.
 */
package cz.jalmevel.cityguide.fragment

import android.util.Log
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import timber.log.Timber

/** The developer's log: the app's last log messages since the developer mode went on, the newest first. */
class LoggerFragment : BaseDynamicWidgetFragmentV2() {

    override var sectionTitle: String = appContext.getString(R.string.logger_fragment_title)

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        // Takes a snapshot of the buffer at this call, so lines logged later appear only on the
        // next showData.
        Tree.lines.reversed().forEach { model.add(W.baseTextWidget(it)) }
        w.adapter?.updateData(model)
    }

    /** Keeps the last [MAX] log messages while it is planted. */
    object Tree : Timber.Tree() {
        private const val MAX = 200
        val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Android priorities run from VERBOSE (2) to ASSERT (7), so WARN (5) gives index 3,
            // 'W'; any other value gives '?'.
            val level = "VDIWEA".getOrNull(priority - Log.VERBOSE) ?: '?'
            lines.add("$level ${tag.orEmpty()}: $message${t?.let { "\n$it" }.orEmpty()}")
            // Drops the oldest lines until at most 200 remain.
            while (lines.size > MAX) lines.removeAt(0)
        }
    }
}
