/*
 * Shows one comment's text on a card whose text and background colours can be configured. A
 * long-click listener can be attached. `getHash` ties the widget's hash to the comment's update
 * date.
 */
package cz.jalmevel.cityguide.widget

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Comment
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * The same `id` serves as the numeric id and, as a string, as the second base-class argument.
 */
class CommentWidget(id: Long) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()) {
    override val viewLayoutId: Int = R.layout.widget_comment

    var comment: Comment? = null

    var tintColor: Int = getETColor(getAppContext(), R.color.primaryEtColor) // it is the main text color as well
    var backgroundColor: Int = getETColor(getAppContext(), R.color.white) // Background color for card
    /**
     * When this is set, it also turns on the card's touch-feedback foreground in `bind`.
     */
    var longClickListener: View.OnLongClickListener? = null

    override fun bind(holder: DynamicViewHolder) {
        val itemView = holder.itemView
        // Resolves the theme's `selectableItemBackground` and uses it as the card foreground. This
        // happens only when a long-click listener exists and on API 23 or later.
        if (longClickListener != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val outValue = TypedValue()
            itemView.findViewById<MaterialCardView>(R.id.cardView).context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            itemView.findViewById<MaterialCardView>(R.id.cardView).foreground = ContextCompat.getDrawable(itemView.context, outValue.resourceId)
        }
        // Passing a null listener here removes any listener set in an earlier bind.
        itemView.findViewById<MaterialCardView>(R.id.cardView)?.setOnLongClickListener(longClickListener)
        itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(backgroundColor)
        itemView.findViewById<TextView>(R.id.textView).setTextColor(tintColor)

        // A fixed text is shown when no comment is set.
        itemView.findViewById<TextView>(R.id.textView).text = comment?.text ?: "tetedaed asd asdgasd asd ashdas da sdagd ad ahd a da d ad asdh ashd abdjajd ajhd asjd asd asd as dasd as das das das"
    }

    /**
     * The result changes only when the comment's `updateDate` changes. It is null when no comment
     * is set.
     */
    override fun getHash(): String? {
        return comment?.updateDate
    }

}
