package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * A search field: [onText] hears each change of the text, [color] tints its icon.
 */
class SearchWidget(private val onText: (String) -> Unit, private val color: Int) :
        MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, "SEARCH") {
    override val viewLayoutId = R.layout.widget_search

    var text = ""

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<ImageView>(R.id.searchIcon).imageTintList = ColorStateList.valueOf(color)
        val editText = holder.itemView.findViewById<EditText>(R.id.searchEditText)
        (editText.tag as? TextWatcher)?.let { editText.removeTextChangedListener(it) }
        editText.setText(text)
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                text = s?.toString() ?: ""
                onText(text)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        editText.tag = watcher
        editText.addTextChangedListener(watcher)
    }
}
