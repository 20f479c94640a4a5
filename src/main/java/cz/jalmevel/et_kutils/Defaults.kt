/*
 * These pixel values are computed only once, when Defaults is first accessed.
 */
package cz.jalmevel.et_kutils

/** The library's defaults: a row's padding in px and the text colour resource. */
object Defaults {
    val paddingLeft = 16.getDp()
    val paddingTop = 8.getDp()
    val paddingRight = 16.getDp()
    val paddingBottom = 8.getDp()
    val textColor = R.color.textColor
}
