/*
 * EditTextWidget calls it from its watcher, after storing textValue.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

/** Told of every change of an [EditTextWidget]'s text and whether it is valid. */
interface IEditTextDelegate {
    fun afterTextChanged(text: String, valid: Boolean)
}
