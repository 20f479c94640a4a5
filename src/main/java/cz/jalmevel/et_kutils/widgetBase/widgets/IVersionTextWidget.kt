/*
 * Declares refreshActionBarDebugColor, which takes no arguments and returns nothing.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

interface IVersionTextWidget {
    fun refreshActionBarDebugColor()
}
