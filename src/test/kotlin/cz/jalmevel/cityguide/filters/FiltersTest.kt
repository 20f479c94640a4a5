/*
 * Checks the event filters without starting the activity: FilterParser and FilterTree over a small
 * hand-built option tree, FilterSharedPrefsHandler keeping a section's selection, and
 * SectionViewModel.filterByDates over items dated relative to today. Items come from item(), which
 * gives each one a single tag attribute and any number of date ranges.
 */
package cz.jalmevel.cityguide.filters

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/** The rules under the events' saved filters, the section filter and the date filter. */
@RunWith(RobolectricTestRunner::class)
class FiltersTest {

    /**
     * Each pair is a start day and an optional end day counted from today; a null end leaves
     * endDate null.
     */
    private fun item(tag: String, vararg dates: Pair<Int, Int?>) = ItemFull().apply {
        attributes = listOf(Attribute().apply { type = AttributeType.TAG.value; value = tag })
        this.dates = dates.map { (start, end) -> Date().apply { startDate = day(start); endDate = end?.let { day(it) } } }
    }

    /**
     * Shifts the current moment by the given number of days and keeps the time of day.
     */
    private fun day(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }.time

    /** One AND root "Druh" over Trhy and Hudba (options as the content sends them: flat, linked by parent). */
    private fun control() = ControlFull().apply {
        // The options are listed out of position order, with a child before its parent, so parse
        // has to link them by optionParent and sort them by position.
        options = listOf(
                Option(guid = 3, optionParent = 1, name = "Hudba", value = "Hudba", position = 2),
                Option(guid = 1, name = "Druh", value = "druh", position = 1),
                Option(guid = 2, optionParent = 1, name = "Trhy", value = "Trhy", position = 1))
    }

    @Test
    fun treeOfAnAndRootShowsTheItemsWithTheChosenTags() {
        // The single root is guid 1; its children come back by position, Trhy (1) before Hudba
        // (2).
        val root = FilterParser.parse(control().options).single()
        assertEquals(FilterLevel.FIRST, root.level)
        assertEquals(listOf("Trhy", "Hudba"), root.children.map { it.text })

        val tree = FilterTree(control(), FilterTreeSettings())
        // The lower-case value hudba still selects the option valued Hudba, so only Hudba-tagged
        // items pass.
        tree.updateFromValuesSet(setOf("hudba"))
        assertFalse(tree.noFiltered())
        assertEquals("Hudba", tree.getActiveFiltersString())
        assertTrue(tree.shouldShowItem(item("Hudba")))
        assertFalse(tree.shouldShowItem(item("Trhy")))

        // a copy keeps its own selection
        val copy = tree.deepCopySimple(setOf("trhy"))
        assertTrue(copy.shouldShowItem(item("Trhy")))
        assertTrue(tree.shouldShowItem(item("Hudba")))

        // An empty set clears the selection, and noFiltered then reports it.
        tree.updateFromValuesSet(emptySet())
        assertTrue(tree.noFiltered())
    }

    @Test
    fun storedSelectionIsWhatTheNextHandlerOfTheSectionStartsWith() {
        // Section 7 with the default set trhy: the first handler starts from the default, then
        // updateSelected stores hudba.
        FilterSharedPrefsHandler(7, null, setOf("trhy")).also {
            assertEquals(setOf("trhy"), it.selectedLiveData.value)
            it.updateSelected(setOf("hudba"))
        }
        // Draining the looper lets the stored update settle before a second handler for section 7
        // reads it, and the stored value wins over the default passed again.
        ShadowLooper.idleMainLooper()
        assertEquals(setOf("hudba"), FilterSharedPrefsHandler(7, null, setOf("trhy")).selectedLiveData.value)
    }

    @Test
    fun dateBoundsKeepTheItemsWithADateBetweenThem() {
        val viewModel = SectionViewModel()
        val today = item("a", 0 to null)
        val span = item("b", -2 to 5)
        val later = item("c", 4 to 4)
        val none = item("d")
        val items = listOf(today, span, later, none)
        // With neither bound set, every item passes, including the one without dates.
        assertEquals(items, viewModel.filterByDates(items))

        // From tomorrow: the item on day 0 drops, the span from -2 to 5 overlaps and stays, the
        // day-4 item stays, and the undated item drops once a bound is set.
        viewModel.filterFrom.value = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        assertEquals(listOf(span, later), viewModel.filterByDates(items))

        // An upper bound at day +2 keeps only the span, which covers days 1 and 2; the day-4 item
        // lies after the bound.
        viewModel.filterTo.value = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }
        assertEquals(listOf(span), viewModel.filterByDates(items))
    }
}
