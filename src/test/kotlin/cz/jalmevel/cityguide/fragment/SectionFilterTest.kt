/*
 * Drives the places list section through Robolectric against a stub content server, ticking tag
 * rows and group headers in the filter dialog and closing chips, then reading the laid-out list to
 * see which items and chips show. openPlaces navigates to the list section and returns the new
 * fragment once it differs from the one shown before and has text. views lays the recycler out and
 * collects its visible non-blank TextViews, which texts and the chip lookup read. The single test
 * runs its steps in order, because each step starts from the filter state that the step before it
 * left stored.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.chip.Chip
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.filters.FilterHelper
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.FilterHeaderWidget
import cz.jalmevel.cityguide.widget.FilterRowWidget
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.ContentServer

/** The places section of the stub content, which has a filter control: the chosen tags filter it, with chips. */
@RunWith(RobolectricTestRunner::class)
class SectionFilterTest {

    /**
     * JUnit builds one test instance per test method, so each test starts its own stub server, and
     * stop shuts it down afterwards.
     */
    private val server = ContentServer().start()

    @After
    fun stop() = server.stop()

    private fun MainActivity.openPlaces(): SectionListFragment {
        // The current container fragment is captured first so the wait can tell the freshly
        // navigated fragment from the one already shown. On the second and third opening, the old
        // list would otherwise pass the check at once.
        val before = supportFragmentManager.findFragmentById(R.id.container)
        navigateToSection(db.sectionDao().loadFullByUrl("cityguide://list")!!)
        // The wait also needs visible texts, so the returned fragment has bound rows and not only
        // a created view.
        idleUntil { (supportFragmentManager.findFragmentById(R.id.container) as? SectionListFragment)?.takeIf { it !== before }?.views()?.isNotEmpty() == true }
        return supportFragmentManager.findFragmentById(R.id.container) as SectionListFragment
    }

    private fun SectionListFragment.views(): List<TextView> = mutableListOf<TextView>().also { list ->
        val recycler = w.recyclerView!!.apply {
            // Measuring at an exact width of 1080 and at most 20000 pixels tall, then laying out
            // at the measured height, makes the recycler bind its rows before they are read; the
            // tall limit leaves room for every row of the short list.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
            layout(0, 0, 1080, measuredHeight)
        }
        collect(recycler, list)
    }

    private fun collect(view: View, into: MutableList<TextView>) {
        // A hidden or gone view prunes its whole subtree, so hidden rows and chips never count as
        // shown.
        if (view.visibility != View.VISIBLE) return
        // A Chip is a TextView, so chip labels land in the list next to item titles, which is why
        // tag names such as Muzea appear in texts.
        if (view is TextView && view.text.isNotBlank()) into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
    }

    private fun SectionListFragment.texts() = views().map { it.text.toString() }

    @Test
    fun chosenTagFiltersTheItemsUnderItsChipAndIsKept() {
        // The content URL and the tutorial flag are set before the activity is built, so startup
        // reads the stub content and settles on the dashboard.
        c.preparatorUrl = server.contentUrl
        c.save()
        CityguidePrefs.tutorialShown = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is DashboardFragment }
        val places = activity.openPlaces()
        idleUntil { places.texts().containsAll(listOf("Radnice", "Městské muzeum")) }

        // The row's checked-change callback is called directly with a throwaway CheckBox and true,
        // in place of ticking the laid-out dialog row.
        places.filterDialog().adapter!!.model.filterIsInstance<FilterRowWidget>().first { it.rowText == "Muzea" }
                .onCheckedChanges!!.onCheckedChanged(CheckBox(activity), true)
        // Radnice disappearing marks the filter as applied; the assertion then expects the Muzea
        // chip and the museum item.
        idleUntil { !places.texts().contains("Radnice") }
        assertTrue(places.texts().containsAll(listOf("Muzea", "Městské muzeum")))

        // The choice is kept: the section opened again is filtered the same way
        val again = activity.openPlaces()
        // The wait is for the chip, because the absence of Radnice alone would also hold for a
        // list that has not shown anything yet.
        idleUntil { again.texts().contains("Muzea") }
        assertTrue(again.texts().containsAll(listOf("Muzea", "Městské muzeum")) && !again.texts().contains("Radnice"))

        // Closing the chip clears the filter: every item is listed again, without the chip
        (again.views().first { it is Chip && it.text == "Muzea" } as Chip).performCloseIconClick()
        // The wait is for Radnice coming back, because the chip's absence alone would already hold
        // while the list is being rebuilt.
        idleUntil { again.texts().contains("Radnice") }
        assertTrue(again.texts().containsAll(listOf("Radnice", "Městské muzeum")) && !again.texts().contains("Muzea"))

        // A group's header switched on selects the group: only its items are listed, under its chip
        val dialog = again.filterDialog()
        // Ticking the Kultura header selects the whole group, and Městský park, which is outside
        // it, disappears.
        dialog.adapter!!.model.filterIsInstance<FilterHeaderWidget>().first { it.headerText == "Kultura" }
                .onCheckedChanges!!.onCheckedChanged(CheckBox(activity), true)
        idleUntil { !again.texts().contains("Městský park") }
        assertTrue(again.texts().containsAll(listOf("Kultura", "Radnice", "Městské muzeum")))
        // a tick in another group keeps it, and both are kept when the section is opened again
        dialog.adapter!!.model.filterIsInstance<FilterRowWidget>().first { it.rowText == "Parky" }
                .onCheckedChanges!!.onCheckedChanged(CheckBox(activity), true)
        // Adding Parky from another group widens the result: the park comes back while the Kultura
        // items stay, so choices in different groups combine.
        idleUntil { again.texts().contains("Městský park") }
        assertTrue(again.texts().containsAll(listOf("Kultura", "Parky", "Radnice", "Městské muzeum")))
        val third = activity.openPlaces()
        idleUntil { third.texts().contains("Parky") }
        assertTrue(third.texts().containsAll(listOf("Kultura", "Parky", "Radnice", "Městské muzeum", "Městský park")))
    }

    /** The filter dialog, opened from the toolbar, with the tree's five visible entries (Vyhlídky has no item). */
    private fun SectionListFragment.filterDialog(): FilterDialogFragmentFinal {
        // The Filtr item is found by its title and passed straight to onOptionsItemSelected; the
        // dialog is then looked up under FilterHelper.DIALOG_TAG in the fragment's child manager.
        onOptionsItemSelected((0 until menu!!.size()).map { menu!!.getItem(it) }.first { it.title.toString() == "Filtr" })
        // Waiting for the full model means the row and header lookups by text never run against a
        // half-filled list.
        idleUntil { (childFragmentManager.findFragmentByTag(FilterHelper.DIALOG_TAG) as? FilterDialogFragmentFinal)?.adapter?.model?.size == 5 }
        return childFragmentManager.findFragmentByTag(FilterHelper.DIALOG_TAG) as FilterDialogFragmentFinal
    }
}
