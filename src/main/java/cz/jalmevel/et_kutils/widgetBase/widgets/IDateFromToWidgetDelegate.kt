/*
 * One callback that receives a start Date and an end Date together.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import java.util.Date

interface IDateFromToWidgetDelegate {
    fun dateSet(from: Date, to: Date)
}
