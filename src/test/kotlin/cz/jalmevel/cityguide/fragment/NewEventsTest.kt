/*
 * Runs the app on the stub content, waits for the dashboard and the four events of the events
 * section, then rewrites those events' dates relative to now. Because of that, grouping by day
 * never depends on when the tests run. Rows are read in two ways: texts lays the recycler view out
 * at a fixed size and gathers visible texts in order, while rows reads the adapter's model
 * directly. Saved filters live in CityguidePrefs, so tests seed them before openEvents. Each test
 * builds its own activity; the server is stopped after every test.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.filters.FilterHelper
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.DateFilterWidget
import cz.jalmevel.cityguide.widget.EventsFilterWidget
import cz.jalmevel.cityguide.widget.FilterRowWidget
import cz.jalmevel.cityguide.widget.NewFilterEventWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.ContentServer
import java.util.Calendar

/** The events section of the stub content, its dates moved around today: overview, lists, date filter, saved filters. */
@RunWith(RobolectricTestRunner::class)
class NewEventsTest {

    private val server = ContentServer().start()

    @After
    fun stop() = server.stop()

    /**
     * A date days away from now; with hour, the time is set to that hour at minute zero, seconds
     * untouched. For example, at(1, 12) is tomorrow at 12:00, and at(-2) is this moment two days
     * ago.
     */
    private fun at(days: Int, hour: Int? = null) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days)
        hour?.let { set(Calendar.HOUR_OF_DAY, it); set(Calendar.MINUTE, 0) }
    }.time

    /**
     * Builds the date row stored for event item, with end left null for an open end.
     */
    private fun date(item: Long, start: java.util.Date, end: java.util.Date?) = Date().apply {
        dateItem = item
        startDate = start
        endDate = end
    }

    /**
     * Starts the app on the stub content and opens the events section. The market (201, highlighted) runs from two
     * days ago to in five days, the concert (202, important) is now, the fireworks (203) tomorrow and the run (204)
     * in five days.
     */
    private fun openEvents(): Pair<MainActivity, NewEventsFragment> {
        // Saved before the activity is built, so the app's import reads the stub content.
        c.preparatorUrl = server.contentUrl
        c.save()
        // With the tutorial marked as seen, the first screen is the dashboard.
        CityguidePrefs.tutorialShown = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Dates are replaced only after the import has stored the section with all four events.
        idleUntil { activity.screen() is DashboardFragment && db.sectionDao().loadFullByUrl("cityguide://events")?.items?.size == 4 }
        // The old date rows go first, so each event keeps only the dates inserted next.
        db.itemDao().deleteDates(listOf(201L, 202L, 203L, 204L))
        // The concert runs from now to an hour from now, and the run has no end date.
        db.itemDao().insertDates(listOf(date(201, at(-2), at(5)), date(202, at(0), java.util.Date(System.currentTimeMillis() + 3600_000)),
                date(203, at(1, 12), at(1, 14)), date(204, at(5, 10), null)))
        activity.navigateToSection(db.sectionDao().loadFullByUrl("cityguide://events")!!)
        // The events screen counts as ready once its Dnes header is shown.
        idleUntil { (activity.screen() as? NewEventsFragment)?.texts()?.contains("Dnes") == true }
        return activity to activity.screen() as NewEventsFragment
    }

    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Measures at exactly 1080 px wide and at most 20000 px high, then lays out at the measured
     * height, so the recycler view binds every row at once, not only those of a normal screen.
     */
    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
    }

    /** The texts of the screen's rows, in order. */
    private fun BaseDynamicWidgetFragmentV2.texts(): List<String> =
            mutableListOf<String>().also { collect(w.recyclerView!!.laidOut(), it) }

    /**
     * Views that are not VISIBLE are skipped together with their subtrees, so hidden badges and
     * rows never count; blank texts are dropped.
     */
    private fun collect(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) into.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
    }

    /**
     * Reads the adapter's model, which holds every row whether or not it is laid out.
     */
    private inline fun <reified T> BaseDynamicWidgetFragmentV2.rows(): List<T> = w.adapter!!.model.filterIsInstance<T>()

    /**
     * The first filter row with that title; throws if there is none.
     */
    private fun BaseDynamicWidgetFragmentV2.row(title: String) = rows<EventsFilterWidget>().first { it.title == title }

    @Test
    fun overviewShowsSliderCountsSavedFiltersAndDays() {
        CityguidePrefs.addNewEventsFilter("Trhy, Divadlo", setOf("trhy", "divadlo"))
        val (_, events) = openEvents()

        val texts = events.texts()
        assertTrue(texts.containsAll(listOf("Vánoční trh", "Dlouhodobé (1)", "Důležité (1)", "Trhy, Divadlo (2)", "+ Přidat filtr")))
        // Pozítří must be absent, because no event starts two days out: the fireworks are
        // tomorrow, and the run is in five days, which falls under Dále.
        assertEquals(listOf("Dnes", "Zítra", "Dále"), texts.filter { it in setOf("Dnes", "Zítra", "Pozítří", "Dále") })
        assertTrue(texts.indexOf("Koncert v kostele") > texts.indexOf("Dnes"))
        assertTrue(texts.indexOf("Novoroční běh") > texts.indexOf("Dále"))

        // × removes the saved filter
        val position = events.w.adapter!!.model.indexOf(events.row("Trhy, Divadlo"))
        events.w.recyclerView!!.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.eventsFilterCancel).performClick()
        idleUntil { events.rows<EventsFilterWidget>().none { it.title == "Trhy, Divadlo" } }
        // Removing the only saved filter leaves the stored filters null or empty.
        assertTrue(CityguidePrefs.getNewEventsFilter().isNullOrEmpty())
        // The add-filter row stays after the removal.
        assertEquals(1, events.rows<NewFilterEventWidget>().size)
    }

    @Test
    fun savedFilterOpensItsListWithLongTermFirstThenByDay() {
        CityguidePrefs.addNewEventsFilter("Trhy, Divadlo", setOf("trhy", "divadlo"))
        val (activity, events) = openEvents()

        // The listener is invoked directly with no view.
        events.row("Trhy, Divadlo").onClickListener!!.onClick(null)
        // Waits for a different NewEventsFragment in the container that shows Zítra.
        idleUntil { activity.screen() !== events && (activity.screen() as? NewEventsFragment)?.texts()?.contains("Zítra") == true }
        val list = activity.screen() as NewEventsFragment
        // The long-running market comes first, then the day groups; the concert and the Dnes
        // header must not appear in this list at all.
        assertEquals(listOf("Vánoční trh", "Zítra", "Silvestrovský ohňostroj"),
                list.texts().filter { it in setOf("Vánoční trh", "Zítra", "Silvestrovský ohňostroj", "Koncert v kostele", "Dnes") })
    }

    @Test
    fun dateFilterLimitsTheEventsAndShowsTheBadgeUntilCleared() {
        val (_, events) = openEvents()
        // The badge sits inside the action view of the Filtr menu item and is gone while no date
        // bound is set.
        val badge = (0 until events.menu!!.size()).map { events.menu!!.getItem(it) }.first { it.title.toString() == "Filtr" }.actionView!!
        assertEquals(View.GONE, badge.findViewById<View>(R.id.badgeTextView).visibility)

        badge.performClick()
        idleUntil { events.childFragmentManager.findFragmentByTag(FilterHelper.DIALOG_TAG) != null }
        val dialog = events.childFragmentManager.findFragmentByTag(FilterHelper.DIALOG_TAG) as FilterDialogFragmentFinal
        idleUntil { dialog.adapter?.model?.isNotEmpty() == true }
        // The "od:" row sets the lower bound of the date filter.
        val from = dialog.adapter!!.model.filterIsInstance<DateFilterWidget>().first { it.label == "od:" }
        from.onClick!!.onClick(null)
        idleUntil { events.childFragmentManager.findFragmentByTag("DatepickerdialogFrom") != null }
        val picker = events.childFragmentManager.findFragmentByTag("DatepickerdialogFrom") as DatePickerDialog
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // Calendar months are zero-based, and onDateSet takes them the same way, so tomorrow's
        // fields pass straight through.
        picker.onDateSetListener.onDateSet(picker, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        // Once the bound from tomorrow applies, today's group disappears.
        idleUntil { events.texts().contains("Dnes").not() }
        assertTrue(events.texts().containsAll(listOf("Zítra", "Silvestrovský ohňostroj", "Novoroční běh")))
        assertEquals(View.VISIBLE, badge.findViewById<View>(R.id.badgeTextView).visibility)

        // × clears the bound
        dialog.adapter!!.model.filterIsInstance<DateFilterWidget>().first { it.label == "od:" }.onCancelClick!!.onClick(null)
        // Clearing the bound brings today's events back and hides the badge again.
        idleUntil { events.texts().contains("Dnes") }
        assertEquals(View.GONE, badge.findViewById<View>(R.id.badgeTextView).visibility)
    }

    @Test
    fun addFilterSavesTheChosenTagsAndTheOverviewShowsIt() {
        val (activity, events) = openEvents()

        // The overview holds exactly one add-filter row.
        events.rows<NewFilterEventWidget>().single().onClickListener!!.onClick(null)
        idleUntil { events.childFragmentManager.findFragmentByTag("dialog_filter_events") != null }
        val dialog = events.childFragmentManager.findFragmentByTag("dialog_filter_events") as NewEventsFilterDialog
        // Waits for the three tag rows to load and the OK button to be enabled.
        idleUntil { dialog.adapter?.model?.size == 3 && dialog.okButton?.isEnabled == true }
        dialog.adapter!!.model.filterIsInstance<FilterRowWidget>().first { it.rowText == "Hudba" }
                .onCheckedChanges!!.onCheckedChanged(CheckBox(activity), true)
        // Lets the check change be handled before OK is pressed.
        ShadowLooper.idleMainLooper()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The new filter is named after the chosen row's text, with its count in parentheses.
        idleUntil { events.texts().contains("Hudba (1)") }

        // Saved under the name "Hudba" with the tag set {"hudba"}.
        assertEquals(setOf("hudba"), CityguidePrefs.getNewEventsFilter()!!["Hudba"])
        // Pressing OK removes the dialog.
        assertFalse(dialog.isAdded)
    }
}
