/*
 * Date helpers for formatting and parsing with patterns in the default locale, shifting by whole
 * days through Calendar, and comparing calendar days while ignoring the time of day. Every call
 * builds its own SimpleDateFormat or Calendar, so nothing is shared between threads.
 */
package cz.jalmevel.et_kutils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.toString(format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(this)

/** Parses the text with [format]; null when it doesn't match. */
fun String.toDate(format: String): Date? = try {
    SimpleDateFormat(format, Locale.getDefault()).parse(this)
} catch (e: java.text.ParseException) {
    null
}

/**
 * Calendar carries the shift over month and year ends, and a negative count moves the date back.
 */
fun Date.addXdays(days: Int): Date = Calendar.getInstance().let {
    it.time = this
    it.add(Calendar.DAY_OF_YEAR, days)
    it.time
}

/** True when this date is at least [days] days before [other]. */
fun Date.isBefore(other: Date, days: Int): Boolean = !addXdays(days).after(other)

/**
 * Compares calendar days only, so any time tomorrow counts.
 */
fun Date.isTomorrow(): Boolean = DateUtils.isSame(this, Date().addXdays(1))

object FormatterUtils {
    const val FMT_D_M_YYYY_HH_MM = "d.M.yyyy HH:mm"
    const val FMT_DD_MM_YYYY = "dd.MM.yyyy"
    const val FMT_DD_M_YYYY = "dd.M.yyyy"
    const val FMT_EEEE_D_M_YYYY = "EEEE d.M.yyyy"
    const val FMT_HH_MM = "HH:mm"
    const val FMT_YYYY_MM_DD = "yyyy-MM-dd"
}

/** Compares the calendar days of two dates. */
object DateUtils {
    private fun day(d: Date) = Calendar.getInstance().let {
        it.time = d
        // Year times 1000 plus day of year (at most 366) gives one number per day that orders
        // across years. Day 366 of one year still stays below day 1 of the next, which is 1000
        // higher for the year.
        it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR)
    }

    fun isBefore(date: Date, day: Date) = day(date) < day(day)
    fun isSame(date: Date, day: Date) = day(date) == day(day)
    fun isAfter(date: Date, day: Date) = day(date) > day(day)
}
