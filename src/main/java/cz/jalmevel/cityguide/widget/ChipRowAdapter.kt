/*
 * Shows the filter tree's active filters as rows of chips, one row per group from
 * getActiveFiltersGrouped. The groups are read once when the adapter is constructed, so a changed
 * tree needs a new adapter, which ChipsWidget creates on each bind. Each chip's close icon
 * unchecks its filter in the tree, and a tap on the chip invokes the tree's showFilterDialog
 * callback.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.filters.Filter
import cz.jalmevel.cityguide.filters.FilterLevel
import cz.jalmevel.cityguide.filters.FilterTree
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.getDp

class ChipRowAdapter(private val tree: FilterTree) : RecyclerView.Adapter<ChipRowAdapter.ViewHolder>() {
  private val filters = tree.getActiveFiltersGrouped()

  override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
    val context = viewGroup.context
    val inflater = LayoutInflater.from(context)
    val view = inflater.inflate(R.layout.widget_chips_row, viewGroup, false)

    return ViewHolder(view)
  }

  override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
    // Group titles appear only when there are at least two groups, and a single group shows just
    // its chips.
    viewHolder.titleTextView.visible(filters.size > 1)
    // Each group is a pair of its title and the list of filters shown as chips.
    viewHolder.titleTextView.text = filters[position].first

    update(viewHolder.group, filters[position].second)
  }

  override fun getItemCount() = filters.size

  private fun update(chipGroup: ChipGroup, list: List<Filter>) {
    // Clearing first keeps a rebound holder from appending chips to those of the previous
    // position.
    chipGroup.removeAllViews()
    // Checked once per row, not once per chip.
    val anyLevel3 = tree.anyLevel3()
    list.forEach { filter ->
      val chip = Chip(chipGroup.context).apply {
        text = filter.text
        isCloseIconVisible = true

        setOnCloseIconClickListener {
          tree.setCheckedValue(filter, false)
        }

        setOnClickListener {
          tree.showFilterDialog.invoke()
        }

        // Second-level chips get an outlined style when any level 3 filter exists
        if (anyLevel3 && filter.level == FilterLevel.SECOND) {
          val primaryColor = tree.settings.primaryColor
          chipBackgroundColor = ColorStateList.valueOf(Color.WHITE)
          closeIconTint = ColorStateList.valueOf(primaryColor)
          chipStrokeColor = ColorStateList.valueOf(primaryColor)
          // getDp converts 1dp to pixels for the stroke width.
          chipStrokeWidth = getDp(1).toFloat()
        }
      }
      chipGroup.addView(chip)
    }
  }

  class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
    val titleTextView: TextView = view.findViewById(R.id.titleText)
    val group: ChipGroup = view.findViewById(R.id.chipGroup)
  }
}
