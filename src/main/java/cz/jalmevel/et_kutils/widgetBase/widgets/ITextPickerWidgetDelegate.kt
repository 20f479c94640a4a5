/*
 * A callback over an item type T, with separate methods for a click and a change.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

interface ITextPickerWidgetDelegate<T> {
    fun clickedPicker(item: T)
    fun changed(item: T)
}
