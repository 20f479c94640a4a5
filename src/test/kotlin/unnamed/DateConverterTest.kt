/*
 * Checks, under Robolectric, the Czech texts DateConverter builds from a start and end date, and
 * how it merges spans that meet end to start.
 */
package unnamed

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date
import cz.jalmevel.cityguide.preparator.Date as Span

@RunWith(RobolectricTestRunner::class)
class DateConverterTest {
    /**
     * Gives today shifted by dayOffset days, at hour:minute. Seconds and milliseconds are zeroed
     * so that equal calls give equal instants; for example, at(1, 0) is the midnight that starts
     * tomorrow.
     */
    private fun at(dayOffset: Int, hour: Int, minute: Int = 0): Date = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, dayOffset)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /**
     * clear() drops the current time before the fields are set, so on(3, 10) is exactly 3 May 2030
     * 10:00:00.000 local time and the expected weekday names do not depend on the test day.
     */
    private fun on(day: Int, hour: Int): Date = Calendar.getInstance().apply { clear(); set(2030, Calendar.MAY, day, hour, 0) }.time

    private fun span(from: Date, to: Date) = Span().apply { startDate = from; endDate = to }

    @Test
    fun czechTextsForTodayTomorrowAndRanges() {
        assertEquals("dnes 17:00-19:00", DateConverter.string(at(0, 17), at(0, 19)))
        assertEquals("zítra po celý den", DateConverter.string(at(1, 0), at(1, 0)))
        assertEquals("dnes od 17:00, trvá do zítra", DateConverter.string(at(0, 17), at(1, 0)))
        assertEquals("pátek 3. 5. 2030 až neděle 5. 5. 2030 vždy od 10:00 do 12:00",
            DateConverter.string(on(3, 10), on(5, 12), DateConverter.DateFormat.longWithTime))
        assertEquals("Neznámé datum", DateConverter.string(null, null))
    }

    @Test
    fun threeDatesOfOneEventMergeIntoOneRange() {
        // Each span ends where the next one starts (4 May 0:00, then 5 May 0:00), and that is what
        // lets the three merge into one range from 3 May 17:00 to 6 May 22:00.
        val dates = listOf(span(on(3, 17), on(4, 0)), span(on(4, 0), on(5, 0)), span(on(5, 0), on(6, 22)))
        assertTrue(DateConverter.isContinuous(dates))
        val merged = DateConverter.compressedContinuous(dates)!!
        assertEquals("pátek 3. 5. 2030 od 17:00 až pondělí 6. 5. 2030 do 22:00",
            DateConverter.string(merged[0], merged[1], DateConverter.DateFormat.longWithTimeContinuous))
        assertFalse(DateConverter.isContinuous(listOf(span(on(3, 17), on(3, 20)), span(on(4, 10), on(4, 12)), span(on(6, 10), on(6, 12)))))
    }
}
