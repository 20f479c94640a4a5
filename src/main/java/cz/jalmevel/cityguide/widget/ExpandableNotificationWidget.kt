/*
 * Renders one push-notification category group as a card of switches, one per category, with an
 * optional group-wide switch and a title row that opens and closes the list. bind rebuilds the
 * rows from pushCategoryGroup on every call, reads each switch's starting state from
 * OneSignalHandler.isNotifChecked and sends later changes through sendTag. The group switch and
 * the category switches keep each other in step: a category click recomputes the group switch
 * through setGroupSwitch, and a group switch click pushes its state to every category switch.
 * expanded is reset inside bind, so a toggle on the title row lasts only until the next bind.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.config.PushCategoryGroupNew
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_expandable_notification.view.*

class ExpandableNotificationWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {


    // Must be set before bind; when it is null, bind shows an empty title, hides the title row and
    // adds no rows.
    var pushCategoryGroup: PushCategoryGroupNew? = null
    var subscribed: Map<String, String>? = null

    // Reset by bind from pushCategoryGroup.expandable and flipped by the title-row click listener.
    var expanded = false
    var isInflated = false

    override val viewLayoutId: Int = R.layout.widget_expandable_notification

    // Checks the group switch when at least one category switch is checked. Separator Views fail
    // the safe cast to SwitchCompat and are skipped, as is any index for which getChildAt gives
    // null.
    fun setGroupSwitch(holder: MyDynamicWidget.DynamicViewHolder) {

        val linearLayout = holder.itemView.contentLinearLayout
        var isSomethingChecked = false
        linearLayout?.let {
            val count = it.childCount
            for(index in 0..count) {
                val child = holder.itemView.contentLinearLayout!!.getChildAt(index) as? SwitchCompat
                if (child?.isChecked == true) isSomethingChecked = true
            }
        }

        holder.itemView.allSwitch.isChecked = isSomethingChecked
    }

    fun sendTag(bitIndex: Int, isChecked: Boolean) {
        OneSignalHandler.notifCheck(bitIndex, isChecked)
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.titleLinearLayout.visible(pushCategoryGroup?.groupWithCheck == true)

        // Only groups whose expandable is false start open; true or null starts collapsed.
        expanded = pushCategoryGroup?.expandable == false

        holder.itemView.titleTextView.text = pushCategoryGroup?.groupName ?: ""
        // Clearing first keeps rows from piling up when the same holder is bound again.
        holder.itemView.contentLinearLayout?.removeAllViews()
        pushCategoryGroup?.pushCategories?.forEach { category ->
            category?.let {
                val switch = SwitchCompat(holder.itemView.context)
                it.bitIndex?.let {
                    // The state is set before the change listener is attached further down, so
                    // restoring it sends no tag.
                    switch.isChecked = OneSignalHandler.isNotifChecked(it)
                }
                switch.text = category.name

                //1ra skupina
                if (pushCategoryGroup?.groupWithCheck == true) {
                    // Checked groups get compact transparent rows; other groups get fixed-height
                    // white rows with larger text.
                    switch.textSize = getDp(4f)
                    switch.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    switch.setPadding(getDp(16), 0, getDp(16), 0)
                    switch.setBackgroundColor(appContext.getETColor(R.color.transparent))
                } else {
                    switch.setPadding(getDp(16), 0, getDp(16), 0)
                    switch.textSize = getDp(6f)
                    switch.height = getDp(60)
                    switch.setBackgroundColor(appContext.getETColor(R.color.white))
                }

                switch.elevation = getDp(3f)
                holder.itemView.contentLinearLayout.addView(switch)

                // CompoundButton calls this only when the state really changes, so a group-switch
                // click sends one tag per category that flips.
                switch.setOnCheckedChangeListener { _, isChecked ->
                    category.bitIndex?.let {
                        sendTag(it, isChecked)
                    }
                }

                // Click listeners run after the switch has toggled, so the group switch is
                // recomputed from the new state.
                switch.setOnClickListener { _ ->
                    setGroupSwitch(holder)
                }

                val line = View(holder.itemView.context)

                val lineParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(1))

                //1st group
                if (pushCategoryGroup?.groupWithCheck == true) {
                    // These container settings are written again for every category, but they
                    // depend only on groupWithCheck, so each pass writes the same values.
                    lineParams.setMargins(getDp(16),0, getDp(16),0)
                    holder.itemView.contentLinearLayout.setBackgroundColor(Color.parseColor("#fafafa"))
                    holder.itemView.bottomSeparatorView.visible(true)
                } else {
                    lineParams.setMargins(0, 0, 0, 0)
                    holder.itemView.contentLinearLayout.setBackgroundColor(appContext.getETColor(R.color.transparent))
                    holder.itemView.bottomSeparatorView.visible(false)
                }

                line.layoutParams = lineParams

                line.setBackgroundColor(appContext.getETColor(R.color.separatorColor))
                // the last item of a checked group gets no separator
                if ((pushCategoryGroup?.pushCategories?.last() != category)
                        ||
                        (pushCategoryGroup?.groupWithCheck != true)
                ) {
                    // With three categories in a checked group, separators follow only the first
                    // two; a group without the check gets three, one after each row. The test uses
                    // equals, so a category equal to the last one also gets no separator.
                    holder.itemView.contentLinearLayout.addView(line)
                }
            }
        }

        // Copies the group switch state to every category switch, which in turn fires each
        // switch's change listener and tag.
        holder.itemView.allSwitch.setOnClickListener {
            val linearLayout = holder.itemView.contentLinearLayout
            linearLayout?.let {
                val count = it.childCount
                for(index in 0..count) {
                    val child = holder.itemView.contentLinearLayout!!.getChildAt(index) as? SwitchCompat
                    child?.isChecked = holder.itemView.allSwitch.isChecked
                }
            }
        }

        setGroupSwitch(holder)

        //collapsedstuff
        if (expanded) {
            // The starting state is applied by setting visibility directly; only clicks on the
            // title row go through expand and collapse.
            holder.itemView.arrowAppCompactImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up))
            holder.itemView.contentLinearLayout.visibility = View.VISIBLE
        } else {
            holder.itemView.titleTextView?.setBackgroundColor(appContext.getETColor(R.color.white))
            holder.itemView.titleLinearLayout?.setBackgroundColor(appContext.getETColor(R.color.white))
            holder.itemView.arrowAppCompactImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
            holder.itemView.contentLinearLayout.visibility = View.GONE
        }

        holder.itemView.titleLinearLayout.setOnClickListener {
            expanded = !expanded

            if (expanded) {
                holder.itemView.arrowAppCompactImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up))
                holder.itemView.contentLinearLayout.expand()
            } else {
                holder.itemView.titleTextView?.setBackgroundColor(appContext.getETColor(R.color.white))
                holder.itemView.titleLinearLayout?.setBackgroundColor(appContext.getETColor(R.color.white))
                holder.itemView.arrowAppCompactImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
                holder.itemView.contentLinearLayout.collapse()
            }
        }
    }

}
