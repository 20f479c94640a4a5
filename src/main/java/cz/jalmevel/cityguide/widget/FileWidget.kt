/*
 * Binds an attachment slot from the state set through its setters. The label falls back step by
 * step when data is missing, and the close mark depends on whether a listener is set.
 */
package cz.jalmevel.cityguide.widget

import android.net.Uri
import android.view.View
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** An attachment slot: the file's name (or the hint when empty), and a close button that removes it. */
class FileWidget(key: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, key) {
    override val viewLayoutId = R.layout.widget_file

    private var uri: Uri? = null
    private var name: String? = null
    private var hint: String = ""
    /**
     * Null hides the close mark at the next bind.
     */
    private var onCloseClickListener: View.OnClickListener? = null

    fun setUri(uri: Uri?) {
        this.uri = uri
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun setHint(hint: String) {
        this.hint = hint
    }

    fun setOnCloseClickListener(listener: View.OnClickListener?) {
        onCloseClickListener = listener
    }

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.nameTextView).text = name ?: uri?.lastPathSegment ?: hint
        view.findViewById<TextView>(R.id.closeTextView).apply {
            // Passing null to setOnCloseClickListener hides the close mark.
            visible(onCloseClickListener != null)
            setOnClickListener(onCloseClickListener)
        }
    }
}
