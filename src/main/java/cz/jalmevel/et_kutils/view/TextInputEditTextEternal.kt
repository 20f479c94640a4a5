/*
 * A Material text field that holds at most one watcher at a time, so binding the same field again
 * does not pile up listeners.
 */
package cz.jalmevel.et_kutils.view

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/** A text field with a single text watcher: [setTextChangedListener] replaces the previous one (so a re-bound row keeps one). */
class TextInputEditTextEternal @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextInputEditText(context, attrs) {
    private var watcher: TextWatcher? = null

    fun setTextChangedListener(textWatcher: TextWatcher?) {
        // The old watcher is removed first; null only removes it.
        watcher?.let { removeTextChangedListener(it) }
        watcher = textWatcher
        textWatcher?.let { addTextChangedListener(it) }
    }
}
