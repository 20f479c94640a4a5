/*
 * Builds Czech display text for an event's start and end dates, and folds three date entries into
 * one span. The public string method picks one of five private formatters by DateFormat. Each
 * formatter joins a date part (shortDateString or longDateString, which print today and tomorrow
 * as words from Format) with a time part (shortTimeString or longTimeString). When the dates it
 * needs are null, it returns the unknown_date resource string. isContinuous tests whether three
 * preparator Date entries form one run, and compressedContinuous reduces them to the first start
 * and the last end. The day-arithmetic helpers at the end all share one calendar, and each sets
 * its time before reading it.
 */
package unnamed

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Has no instance state; all behaviour is in the companion object, so callers use
 * DateConverter.string(...) and similar without creating an instance.
 */
class DateConverter {
    /**
     * Selects the formatter in string; each constant maps to exactly one private method in the
     * when below.
     */
    enum class DateFormat{
        shortWithTime,
        shortWithTimeContinuous,
        longWithTime,
        longWithTimeContinuous,
        releaseDate
    }

    /**
     * Patterns for SimpleDateFormat, plus Czech words that are put literally into the output
     * strings; changing one changes every result that uses it.
     */
    object Format {
        //Date
        const val dayShort = "E d. M."
        /**
         * Also the fallback pattern when dateFormatter receives a null format.
         */
        const val dayLong = "d. M. yyyy"
        const val dayLongWithDayName = "EEEE d. M. yyyy"
        //Time
        const val time = "H:mm"
        //Relative date
        const val today = "dnes"
        const val tomorrow = "zítra"
        //Time
        const val from = "od"
        const val to = "do"
        const val until = "až"
        const val wholeDay = "po celý den"
        const val lastsTo = "trvá do"
        const val always = "vždy"
    }

    /**
     * Holds the shared calendar and every function, so all state here is global to the process.
     */
    companion object {

        /**
         * Return the date in a nice format
         * @param startDate start of the event
         * @param endDate end of the event
         * @param format format of the output
         */
        fun string(startDate: Date?, endDate: Date?, format: DateFormat = DateFormat.shortWithTime): String?{
            // The when is exhaustive over DateFormat, so adding a constant forces a new branch
            // here; releaseDate is the only format without a time part.
            return when (format) {
                DateFormat.releaseDate -> longString(startDate, endDate)
                DateFormat.longWithTime -> longStringWithTime(startDate, endDate)
                DateFormat.longWithTimeContinuous -> longContinuousStringWithTime(startDate, endDate)
                DateFormat.shortWithTime -> shortStringWithTime(startDate, endDate)
                DateFormat.shortWithTimeContinuous -> shortContinuousStringWithTime(startDate, endDate)
            }
        }

        /**
         * Returns true if the three dates form one continuous event: the middle date starts the day
         * after the first one starts and ends the day before the last one ends, and at least one
         * of the inner boundaries is at midnight.
         */
        fun isContinuous(dates: List<cz.jalmevel.cityguide.preparator.Date>): Boolean {
            //musi mit 3 polozky
            if (dates.count() != 3) {
                return false
            }

            //rozsireni datumu
            val firstStart = dates.firstOrNull()?.startDate
            val firstEnd = dates.firstOrNull()?.endDate
            val lastStart = dates.lastOrNull()?.startDate
            val lastEnd = dates.lastOrNull()?.endDate
            val continuousStart = dates[1].startDate
            val continuousEnd = dates[1].endDate

            // kdyz ma nejaky jeden z nich null
            if (firstStart == null || firstEnd == null || lastStart == null || lastEnd == null
                    || continuousStart == null || continuousEnd == null) {
                // Any missing boundary makes the entries not continuous, never an exception.
                return false
            }

            // kdyz zadny z datumu neni o pulnoci
            if (!isMidnight(firstEnd) && !isMidnight(continuousStart)
                    && !isMidnight(continuousEnd) && !isMidnight(lastStart)) {
                // Only the inner boundaries (end of first, both ends of middle, start of last) are
                // tested; the outer start and end may be at any time.
                return false
            }

            // kdyz prostredni termin nezacina den po zacatku prvniho nebo nekonci den pred koncem posledniho
            val dayAfterFirstStart = addXdays(firstStart, 1)
            val dayBeforeLastEnd = addXdays(lastEnd, -1)
            if (!isSameDayAs(continuousStart,dayAfterFirstStart) || !isSameDayAs(continuousEnd,dayBeforeLastEnd)) {
                return false
            }

            return true
        }

        /**
         *Compress 3 dates into 2 dates
         *Example: date,    date, date,     date,      date
         *        12.17 - 12.22  23.17 -  24.22    24.22 - 25.22
         *        Into: 12.17 - 25.22
         */
        fun compressedContinuous(dates: List<cz.jalmevel.cityguide.preparator.Date>): List<Date>? {
            // Checks only the count and nulls, not continuity; given any three entries with
            // non-null outer dates, it returns their first start and last end.
            if (dates.count() != 3) {
                return null
            }
            val resultList = mutableListOf<Date>()
            val startTime = dates.firstOrNull()?.startDate
            val endTime = dates.lastOrNull()?.endDate
            if (startTime != null && endTime != null){
                resultList.add(startTime)
                resultList.add(endTime)
            }else{
                return null
            }
            return resultList
        }

        /**
         * private funkce
         */

        private fun dateFormatter(format: String?): SimpleDateFormat {
            // Creates a new formatter on every call with a fixed Czech locale, so day names in E
            // and EEEE patterns are in Czech whatever the device locale is.
            return SimpleDateFormat(format ?: Format.dayLong, Locale("cs", "CZ"))
        }

        /**
         * Private overload, told apart from the public string by its parameter types; a null date
         * gives null, which the time builders treat as an absent boundary.
         */
        private fun string(date: Date?, format: String?): String? {
            if (date != null) {
                return dateFormatter(format).format(date)
            } else {
                return null
            }
        }

        /**
         * With both dates it writes one date when they share a day, otherwise the start date and
         * times followed by the lastsTo word and the end date. Example: tomorrow 18:00 to tomorrow
         * 22:00 gives "zítra 18:00-22:00".
         */
        private fun shortStringWithTime(startDate: Date?, endDate: Date?): String {
            if (startDate != null && endDate != null) {
                return if (isSameDayAs(startDate , endDate)){
                    "${shortDateString(startDate)} ${shortTimeString(startDate, endDate)}"
                }else{
                    val ss = shortDateString(startDate)
                    val se = shortDateString(endDate)
                    "$ss ${shortTimeString(startDate, endDate)}, ${Format.lastsTo} $se"
                }
            } else if (startDate != null) {
                return "${shortDateString(startDate)} ${shortTimeString(startDate, null)}"
            } else if (endDate != null) {
                return "${shortDateString(endDate)} ${shortTimeString(null, endDate)}"
            }
            // Reached only when both dates are null.
            return appContext.getString(R.string.unknown_date)
        }

        /**
         * For a span over several days it prints both dates, then the always word and one time
         * range, so the time is read as applying to each day.
         */
        private fun longStringWithTime(startDate: Date?, endDate: Date?): String {
            if (startDate != null && endDate != null) {
                return if (isSameDayAs(startDate , endDate)){
                    "${longDateString(startDate)} ${longTimeString(startDate, endDate)}"
                }else{
                    val ss = longDateString(startDate)
                    val se = longDateString(endDate)
                    "$ss ${Format.until} $se ${Format.always} ${longTimeString(startDate, endDate)}"
                }

            } else if (startDate != null) {
                return "${longDateString(startDate)} ${longTimeString(startDate, null)}"
            } else if (endDate != null) {
                return "${longDateString(endDate)} ${longTimeString(null, endDate)}"
            }
            return appContext.getString(R.string.unknown_date)
        }

        /**
         * Date-only variant for releaseDate: times are never printed, and same-day pairs collapse
         * to a single date.
         */
        private fun longString(startDate: Date?, endDate: Date?): String {
            if (startDate != null && endDate != null) {
                return if (isSameDayAs(startDate , endDate)){
                    "${longDateString(startDate)}"
                }else{
                    val ss = longDateString(startDate)
                    val se = longDateString(endDate)
                    "$ss ${Format.until} $se"
                }
            } else if (startDate != null) {
                return "${longDateString(startDate)}"
            } else if (endDate != null) {
                return "${longDateString(endDate)}"
            }
            return appContext.getString(R.string.unknown_date)
        }

        /**
         * The start time goes beside the start date and the end time beside the end date, unlike
         * longStringWithTime, which puts one shared range at the end. A missing date gives the
         * unknown text rather than a one-sided string.
         */
        private fun longContinuousStringWithTime(startDate: Date?, endDate: Date?): String {
            if (startDate != null && endDate != null) {
                val ss = longDateString(startDate)
                val se = longDateString(endDate)
                return "${ss} ${longTimeString(startDate, null)} ${Format.until} ${se} ${longTimeString(null, endDate)}"
            } else {
                return appContext.getString(R.string.unknown_date)
            }
        }

        /**
         * Same layout as longContinuousStringWithTime but with short dates; the time parts also
         * come from longTimeString.
         */
        private fun shortContinuousStringWithTime(startDate: Date?, endDate: Date?): String {
            if (startDate != null && endDate != null) {
                val ss = shortDateString(startDate)
                val se = shortDateString(endDate)
                return "${ss} ${longTimeString(startDate, null)} ${Format.until} ${se} ${longTimeString(null, endDate)}"
            } else {
                return appContext.getString(R.string.unknown_date)
            }
        }

        /**
         * Today and tomorrow drop the numeric date entirely; other days use the day-name-and-month
         * pattern without a year.
         */
        private fun shortDateString(date: Date): String {
            if (isToday(date)) {
                return Format.today
            } else if (isTomorrow(date)) {
                return Format.tomorrow
            } else {
                return dateFormatter(Format.dayShort).format(date)
            }
        }

        /**
         * Unlike shortDateString, today and tomorrow keep the full date after the word, and other
         * days get the long weekday name instead.
         */
        private fun longDateString(date: Date): String {
            if (isToday(date)) {
                return "${Format.today} ${dateFormatter(Format.dayLong).format(date)}"
            } else if (isTomorrow(date)) {
                return "${Format.tomorrow} ${dateFormatter(Format.dayLong).format(date)}"
            } else {
                return dateFormatter(Format.dayLongWithDayName).format(date)
            }
        }

        /**
         * A midnight boundary counts as having no clock time. Example: 18:00 to 22:00 gives "od
         * 18:00 do 22:00", midnight to 22:00 gives "do 22:00", and midnight to midnight gives the
         * wholeDay text.
         */
        private fun longTimeString(startDate: Date?, endDate: Date?): String {
            val from = string(startDate, Format.time)
            val to = string(endDate, Format.time)
            if (from != null) {
                if (to != null) {
                    // The !! assertions are reached only after the formatted string was non-null,
                    // which happens only for a non-null date.
                    if (isMidnight(startDate!!)) {
                        if (isMidnight(endDate!!)) {
                            return Format.wholeDay
                        } else {
                            return "${Format.to} $to"
                        }
                    } else if (isMidnight(endDate!!)) {
                        return "${Format.from} $from"
                    } else {
                        return "${Format.from} $from ${Format.to} $to"
                    }
                } else {
                    if (isMidnight(startDate!!)) {
                        return Format.wholeDay
                    } else {
                        return "${Format.from} $from"
                    }
                }
            } else {
                if (to != null) {
                    if (isMidnight(endDate!!)) {
                        return Format.wholeDay
                    } else {
                        return "${Format.to} $to"
                    }
                } else {
                    // Both dates null gives an empty string, so callers end up with a trailing
                    // space after the date.
                    return ""
                }
            }
        }

        /**
         * Same midnight rules as longTimeString, but two clock times are joined with a hyphen, and
         * when both format to the same minute only one is shown; for example 18:00 and 18:00 gives
         * "18:00".
         */
        private fun shortTimeString(startDate: Date?, endDate: Date?): String {
            val from = string(startDate, Format.time)
            val to = string(endDate, Format.time)
            if (from != null) {
                if (to != null) {
                    if (isMidnight(startDate!!)) {
                        if (isMidnight(endDate!!)) {
                            return Format.wholeDay
                        } else {
                            return "${Format.to} $to"
                        }
                    } else if (isMidnight(endDate!!)) {
                        return "${Format.from} $from"
                    } else {
                        // Compares the formatted text, so times that differ only in seconds count
                        // as equal.
                        if (from != to) {
                            return "$from-$to"
                        } else {
                            return "$from"
                        }
                    }
                } else {
                    if (isMidnight(startDate!!)) {
                        return Format.wholeDay
                    } else {
                        return "${Format.from} $from"
                    }
                }
            } else {
                if (to != null) {
                    if (isMidnight(endDate!!)) {
                        return Format.wholeDay
                    } else {
                        return "${Format.to} $to"
                    }
                } else {
                    return ""
                }
            }
        }

        @Deprecated(message = "Pouzivej DateUtils z et-kutils")
        fun isDayAfter(date: Date, addDays: Int, compareDate: Date = Date()): Boolean {
            // Compares the year and day of year of date with compareDate moved by addDays,
            // ignoring the time of day. Example: date 1 January, compareDate 31 December of the
            // previous year, and addDays 1 gives true.
            calendar.time = date
            val day = calendar.get(Calendar.DAY_OF_YEAR)
            val year = calendar.get(Calendar.YEAR)
            calendar.time = compareDate
            calendar.add(Calendar.DAY_OF_MONTH, addDays)
            val dayAfterXdays = calendar.get(Calendar.DAY_OF_YEAR)
            val yearAfterXdays = calendar.get(Calendar.YEAR)
            return (day == dayAfterXdays && year == yearAfterXdays)
        }

        @Deprecated(message = "Pouzivej DateUtils z et-kutils")
        fun addXdays(date: Date, addDays: Int): Date {
            // Moves by calendar days, so month and year rollover are handled by the calendar;
            // getTime returns a new Date, which stays unchanged by later calendar use.
            calendar.time = date
            calendar.add(Calendar.DAY_OF_MONTH, addDays)
            return calendar.time
        }

        @Deprecated(message = "Pouzivej DateUtils z et-kutils")
        fun isStartOrEndOfDay(date: Date): Boolean {
            // Accepts both 00:00 and 23:59 as day boundaries; seconds are not checked, so 23:59:30
            // also matches.
            calendar.time = date
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            if (hour == 0 && minute == 0) {
                return true
            } else if (hour == 23 && minute == 59){
                return true
            }else {
                return false
            }

        }

        @Deprecated(message = "Pouzivej DateUtils z et-kutils")
        fun getStartOfDay(date: Date): Date {
            // Truncates to 00:00:00.000 in the calendar's time zone, keeping the same calendar
            // day.
            calendar.time = date
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.time
        }

        /**
         * One instance in the default time zone and locale, shared by every helper above and also
         * used by isContinuous through addXdays; each helper sets its time first, so no value
         * carries over between calls.
         */
        val calendar: Calendar = GregorianCalendar.getInstance()
    }
}
