/*
 * Day comparisons built on Calendar.getInstance, so they follow the default time zone and locale.
 */
package unnamed

import java.util.Calendar
import java.util.Date

/** 00:00 of its day. */
fun isMidnight(date: Date): Boolean = Calendar.getInstance().let {
    it.time = date
    // Only hour and minute count, so 00:00:45 is midnight too.
    it.get(Calendar.HOUR_OF_DAY) == 0 && it.get(Calendar.MINUTE) == 0
}

fun isSameDayAs(date: Date, other: Date): Boolean {
    val a = Calendar.getInstance().apply { time = date }
    val b = Calendar.getInstance().apply { time = other }
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}

fun isToday(date: Date): Boolean = isSameDayAs(date, Date())

/**
 * add rolls into the next year, so 31 December gives 1 January.
 */
fun isTomorrow(date: Date): Boolean = isSameDayAs(date,
    Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time)
