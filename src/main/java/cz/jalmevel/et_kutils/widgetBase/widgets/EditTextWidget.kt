/*
 * bind pushes the widget's fields into a possibly reused holder. It then attaches a fresh watcher
 * that writes typing back into textValue, re-checks validity and sets or clears the field's error.
 * A required field gets " *" after its hint.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import com.google.android.material.textfield.TextInputLayout
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.view.TextInputEditTextEternal

/**
 * A labelled text field. [textValue] follows what the user types; [textChangedDelegate] hears each change with its
 * validity ([validator], else: not blank when [required]). A clickable widget ([isClickable]) doesn't take typing:
 * a tap on the field runs onClickListener (e.g. a picker that then sets [textValue]).
 */
class EditTextWidget(idString: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idString) {
    override val viewLayoutId = R.layout.widget_edit_text
    var hint: String? = null
    var isEditable = true
    var textValue: String? = null
    var required = false
    var textChangedDelegate: IEditTextDelegate? = null
    var validator: ((String?) -> Boolean)? = null
    var isClickable = false
    private var inputType = InputType.TYPE_CLASS_TEXT
    private var imeOptions = EditorInfo.IME_ACTION_DONE

    fun setInputTypeEditText(type: Int) {
        inputType = type
    }

    fun setImeOptionsEditText(options: Int) {
        imeOptions = options
    }

    /**
     * A validator decides alone. Without one and with required true, null, "" and "  " fail and
     * "a" passes; without required, everything passes.
     */
    fun isValid(text: String? = textValue): Boolean = validator?.invoke(text) ?: (!required || !text.isNullOrBlank())

    override fun bind(holder: DynamicViewHolder) {
        val layout = holder.itemView.findViewById<TextInputLayout>(R.id.textInputLayout)
        val editText = holder.itemView.findViewById<TextInputEditTextEternal>(R.id.editText)
        layout.hint = if (required) "$hint *" else hint
        // The old watcher goes first because the holder may be a recycled one. Otherwise setText
        // below would push this text into the previous widget and its delegate.
        editText.setTextChangedListener(null)
        editText.inputType = inputType
        editText.imeOptions = imeOptions
        editText.setText(textValue)
        // Editable and not clickable means typing. Clickable means enabled but not focusable, so a
        // tap reaches the click listener. Neither means disabled.
        val typing = isEditable && !isClickable
        editText.isFocusable = typing
        editText.isFocusableInTouchMode = typing
        editText.isEnabled = isEditable || isClickable
        // Undoes the row click that bindDefault set, so only the field reacts.
        holder.itemView.setOnClickListener(null)
        holder.itemView.isClickable = false
        editText.setOnClickListener(if (isClickable) onClickListener else null)
        // Cleared on every bind; an error shows again only after the text changes.
        layout.error = null
        editText.setTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                textValue = text
                val valid = isValid(text)
                layout.error = if (valid) null else holder.itemView.context.getString(R.string.invalid_value_kutils)
                textChangedDelegate?.afterTextChanged(text, valid)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
