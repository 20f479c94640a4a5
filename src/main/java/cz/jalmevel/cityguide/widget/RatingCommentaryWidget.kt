/*
 * Binds the comments of one item and starts loading them the first time the row is bound. When the
 * load finishes, the result is stored in comments and the widget is rebound. The requested flag
 * then stops that rebind from loading again, and the rows are rebuilt from comments on every bind.
 */
package cz.jalmevel.cityguide.widget

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.RatingClient
import cz.jalmevel.cityguide.utils.RatingComment
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** The comments left with the ratings of an item, loaded from the rating service. */
class RatingCommentaryWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_rating_commentary

    var guid: String? = null
    var comments: List<RatingComment>? = null
    /**
     * This is set only once a load has really started, in reload.
     */
    private var requested = false

    override fun bind(holder: DynamicViewHolder) {
        // Without a guid, reload returns before setting requested, so each bind tries again.
        if (!requested) reload()
        val list = holder.itemView.findViewById<LinearLayout>(R.id.commentsLinearLayout)
        // Rows are rebuilt from scratch, so any views from an earlier bind are removed first.
        list.removeAllViews()
        // Comments with blank text are dropped. If none remain, the no-comments message is shown
        // instead.
        val shown = comments.orEmpty().filter { it.text.isNotBlank() }
        if (shown.isEmpty()) {
            list.addView(TextView(list.context).apply { text = context.getString(R.string.no_comments) })
        }
        shown.forEach { comment ->
            val row = LayoutInflater.from(list.context).inflate(R.layout.item_rating_comment, list, false)
            // For example, author "A" and rating 4 show "A (4/5)".
            row.findViewById<TextView>(R.id.commentAuthorTextView).text = "${comment.author} (${comment.rating}/5)"
            row.findViewById<TextView>(R.id.commentTextView).text = comment.text
            list.addView(row)
        }
    }

    /** Loads the comments again and shows them. */
    fun reload() {
        val guid = guid ?: return
        requested = true
        RatingClient.load(guid) {
            // A null result keeps the comments already shown.
            comments = it?.comments ?: comments
            // The rebind this triggers does not reload, because requested is already true.
            updateAdapter()
        }
    }
}
