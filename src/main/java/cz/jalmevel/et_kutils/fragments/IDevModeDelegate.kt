/*
 * A callback interface: devModeChanged on every switch of the developer mode, and devModeSaved
 * when the dialog's save button is pressed.
 */
package cz.jalmevel.et_kutils.fragments

/** Told when the developer mode is switched and when its settings are saved. */
interface IDevModeDelegate {
    fun devModeSaved()
    fun devModeChanged(devMode: Boolean)
}
