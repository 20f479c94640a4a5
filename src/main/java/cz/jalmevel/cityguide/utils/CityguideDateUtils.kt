/*
 * Formats item dates and MPLA paid periods through DateConverter, returning an empty string when
 * DateConverter gives null. Also builds a calendar insert intent for one date of an item.
 */
package cz.jalmevel.cityguide.utils

import android.content.Intent
import android.provider.CalendarContract
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.MpDates
import cz.jalmevel.cityguide.preparator.Date
import unnamed.DateConverter

object CityguideDateUtils {

    /** The date as the app shows it on a date button, e.g. "dnes 17:00-19:00". */
    fun getFormattedDate(date: Date): String = DateConverter.string(date.startDate, date.endDate) ?: ""

    /** The paid period of an MPLA payment, as the dates above. */
    fun getFormattedDate(dates: MpDates): String = DateConverter.string(dates.from, dates.to) ?: ""

    /** An intent that inserts the item's event at this date into the calendar; null without a start. */
    fun addToCalIntent(item: ItemFull, date: Date): Intent? {
        // Without a start there is nothing to put in the calendar, so no intent is made.
        val start = date.startDate ?: return null
        return Intent(Intent.ACTION_INSERT).apply {
            data = CalendarContract.Events.CONTENT_URI
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.time)
            // The end falls back to the start, so a date without an end becomes a zero-length
            // event.
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (date.endDate ?: start).time)
            putExtra(CalendarContract.Events.TITLE, item.title)
            putExtra(CalendarContract.Events.EVENT_LOCATION, item.place)
        }
    }
}
