package cz.jalmevel.cityguide.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.chip.Chip
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.filters.FilterHelper
import cz.jalmevel.cityguide.utils.CityguidePrefs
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

    private val server = ContentServer().start()

    @After
    fun stop() = server.stop()

    private fun MainActivity.openPlaces(): SectionListFragment {
        val before = supportFragmentManager.findFragmentById(R.id.container)
        navigateToSection(DB.sectionDao().loadFullByUrl("cityguide://list")!!)
        idleUntil { (supportFragmentManager.findFragmentById(R.id.container) as? SectionListFragment)?.takeIf { it !== before }?.views()?.isNotEmpty() == true }
        return supportFragmentManager.findFragmentById(R.id.container) as SectionListFragment
    }

    private fun SectionListFragment.views(): List<TextView> = mutableListOf<TextView>().also { list ->
        val recycler = w.recyclerView!!.apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
            layout(0, 0, 1080, measuredHeight)
        }
        collect(recycler, list)
    }

    private fun collect(view: View, into: MutableList<TextView>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
    }

    private fun SectionListFragment.texts() = views().map { it.text.toString() }

    @Test
    fun chosenTagFiltersTheItemsUnderItsChipAndIsKept() {
        c.preparatorUrl = server.contentUrl
        c.save()
        CityguidePrefs.tutorialShown = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is DashboardFragment }
        val places = activity.openPlaces()
        idleUntil { places.texts().containsAll(listOf("Radnice", "Městské muzeum")) }

        val filterItem = (0 until places.menu!!.size()).map { places.menu!!.getItem(it) }.first { it.title.toString() == "Filtr" }
        places.onOptionsItemSelected(filterItem)
        idleUntil { places.childFragmentManager.findFragmentByTag(FilterHelper.DIALOG_TAG) != null }
        val dialog = places.childFragmentManager.findFragmentByTag(FilterHelper.DIALOG_TAG) as FilterDialogFragmentFinal
        idleUntil { dialog.adapter?.model?.size == 2 }
        dialog.adapter!!.model.filterIsInstance<FilterRowWidget>().first { it.rowText == "Muzea" }
                .onCheckedChanges!!.onCheckedChanged(CheckBox(activity), true)
        idleUntil { !places.texts().contains("Radnice") }
        assertTrue(places.texts().containsAll(listOf("Muzea", "Městské muzeum")))

        // The choice is kept: the section opened again is filtered the same way
        val again = activity.openPlaces()
        idleUntil { again.texts().contains("Muzea") }
        assertTrue(again.texts().containsAll(listOf("Muzea", "Městské muzeum")) && !again.texts().contains("Radnice"))

        // Closing the chip clears the filter: every item is listed again, without the chip
        (again.views().first { it is Chip && it.text == "Muzea" } as Chip).performCloseIconClick()
        idleUntil { again.texts().contains("Radnice") }
        assertTrue(again.texts().containsAll(listOf("Radnice", "Městské muzeum")) && !again.texts().contains("Muzea"))
    }
}
