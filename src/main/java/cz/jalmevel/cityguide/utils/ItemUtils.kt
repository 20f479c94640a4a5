/*
 * Finds an item's dates that are still relevant and orders items by the earliest start among those
 * dates.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Date

object ItemUtils {

    /** The dates that have not ended yet (a date without an end counts until its start has passed). */
    fun getRelevantDates(dates: List<Date>): List<Date>? {
        val now = java.util.Date()
        // A date with neither end nor start gives null rather than false, so it is dropped. A date
        // ending exactly now is kept.
        return dates.filter { (it.endDate ?: it.startDate)?.before(now) == false }
    }
}

/** Orders items by their first relevant start date; items without one go last. */
object DatesComparator : Comparator<ItemFull> {
    override fun compare(o1: ItemFull, o2: ItemFull): Int {
        val first = firstStart(o1)
        val second = firstStart(o2)
        return when {
            // Items without a relevant start sort after all others and tie with each other.
            first == null -> if (second == null) 0 else 1
            second == null -> -1
            else -> first.compareTo(second)
        }
    }

    private fun firstStart(item: ItemFull) = ItemUtils.getRelevantDates(item.dates)?.mapNotNull { it.startDate }?.minOrNull()
}
