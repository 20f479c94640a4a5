/*
 * Shows the values of a map in a spinner while tracking the chosen map key in selectedItem. Set
 * texts, and optionally selectedItem, before bind runs. When nothing is selected, bind picks the
 * first key. It then builds the adapter, selects the matching row and attaches the listeners. A
 * touch release reports the current key to delegate.clickedPicker. A real change of row calls
 * delegate.changed, and every onItemSelected callback calls onSelected. Spinner positions and key
 * lookups both rely on the map's iteration order.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.visible
import kotlinx.android.synthetic.main.widget_text_picker.view.*

/**
 * Picker widget showing the values of [texts] in a static spinner.
 */
class TextPickerWidget<T, U>(idString: String = "") : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idString) {
    override val viewLayoutId = R.layout.widget_text_picker

    var selectedItem: T? = null
    var texts: Map<T, U>? = null
    var hidden: Boolean = false
    var title: String? = null
    var onSelected: ((T) -> Unit)? = null
    var delegate: ITextPickerWidgetDelegate<T>? = null

    override fun bind(holder: DynamicViewHolder) {
        if (hidden) {
            holder.itemView.visible(false)
            return
        }

        if (title.isNullOrEmpty()) {
            holder.itemView.titleTextView.visibility = View.GONE
        } else {
            holder.itemView.titleTextView.visibility = View.VISIBLE
        }
        holder.itemView.titleTextView.text = title

        if (texts != null) {
            if (selectedItem == null) {
                // Only index 0 assigns, so this takes the first key; with an empty map
                // selectedItem stays null.
                texts?.keys?.forEachIndexed { index, s ->
                    if (index == 0) {
                        selectedItem = s
                    }
                }
            }

            // Rows are the values' toString in map iteration order, so row i stands for the i-th
            // key.
            val spinnerAdapter = ArrayAdapter(
                    holder.itemView.context,
                    android.R.layout.simple_spinner_dropdown_item,
                    texts?.values?.map { it.toString() }?.toMutableList() ?: mutableListOf())

            holder.itemView.nameSpinner.adapter = spinnerAdapter

            // indexOfFirst gives -1 when selectedItem is not one of the keys; the zero fallback
            // applies only when texts is null.
            val selectedItemPosition = texts?.keys?.indexOfFirst { it == selectedItem } ?: 0
            holder.itemView.nameSpinner?.setSelection(selectedItemPosition)
            refreshView(holder.itemView)

            // Returning true consumes the touch. With a single entry (count 1) the dropdown
            // therefore does not open, but clickedPicker still fires on release.
            holder.itemView.nameSpinner.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_UP) {
                        selectedItem?.let { selectedItem ->
                            this@TextPickerWidget.delegate?.clickedPicker(selectedItem)
                        }
                    }

                    // consume the touch when there is nothing else to pick
                    return holder.itemView.nameSpinner.adapter.count <= 1;
                }
            })


            holder.itemView.nameSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Maps the row back to its key through the same iteration order the adapter
                    // was built with. For example, with keys a, b, c, position 1 gives b.
                    val sel = texts?.keys?.toMutableList()?.get(position)

                    // delegate.changed fires only when the key actually differs, whereas
                    // onSelected below runs on every selection callback.
                    if (selectedItem != sel) {
                        selectedItem = sel

                        refreshView(holder.itemView)

                        selectedItem?.let { selectedItem ->
                            this@TextPickerWidget.delegate?.changed(selectedItem)
                        }
                    }

                    selectedItem?.let { selectedItem ->
                        this@TextPickerWidget.onSelected?.invoke(selectedItem)
                    }
                }

            }
        }
    }

    // Moves the spinner to the row of the current key; does nothing when the key is null or is not
    // in texts.
    private fun refreshView(itemView: View) {
        val selectedItem = selectedItem
        if (selectedItem != null) {
            texts?.keys?.forEachIndexed { index, key ->
                if (selectedItem == key) {
                    itemView.nameSpinner.setSelection(index)
                }
            }
        }
    }
}
