/*
 * Drives MainActivity through the marketplace section against a stub server whose URL goes into
 * the repository before the activity is built. The server answers on other threads, so the helpers
 * poll the main looper through waitFor until a fragment, view, toast or dialog appears. They also
 * walk the view tree to find rows by text, text fields by hint and filter switches by label. Tests
 * move from the list to the filter dialog, the detail and the editor. The editor tests fill the
 * required fields, answer photo and GPX picks with faked activity results, choose a place and
 * send, then check what the list's view model received.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MpContact
import cz.jalmevel.cityguide.model.MpFile
import cz.jalmevel.cityguide.model.MpParent
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.FetchAddressIntentService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.marketplace.MarketplaceStubServer
import java.io.File

/** The marketplace's jobs, on the stub marketplace server, from the section that SchemeHandler opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MarketplaceTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly started
     * server, which stop shuts down.
     */
    private val server = MarketplaceStubServer().start()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Set before the activity is built, so that every repository request from the app goes to
        // the stub.
        MPItemsRepository.baseUrl = server.url
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        OneSignal.deviceUserId = "device-1"
        // The app's start (import, then its first screen) ends before the section is opened
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.container) }
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Each of up to 500 rounds idles the main looper first, then asks what, then sleeps 20 ms,
     * about ten seconds in all. The first non-null answer is returned, and a timeout fails the
     * test with an AssertionError instead of returning null.
     */
    private fun <T> waitFor(what: () -> T?): T {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Lists the view and all its descendants depth first, each parent before its children; a null
     * view gives an empty list.
     */
    private fun views(view: View?): List<View> =
        listOfNotNull(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Texts of every TextView in the fragment's tree, in tree order, blank ones included.
     */
    private fun texts(fragment: Fragment) = views(fragment.view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Waiting goes on while the container holds no fragment or one of another type, because the
     * safe cast then yields null; so this returns only once navigation to F has finished.
     */
    private inline fun <reified F : Fragment> screen(): F = waitFor { activity.supportFragmentManager.findFragmentById(R.id.container) as? F }

    private fun openSection(slug: String = "bazar"): MpItemsFragment {
        activity.navigator.navigateToSection(SectionBrief().apply { title = "Bazar"; url = "cityguide://marketplace?slug=$slug"; color = "2E7D32" })
        return screen()
    }

    /**
     * The list counts as loaded once it shows at least one non-blank text, and those texts are
     * returned.
     */
    private fun MpItemsFragment.rows() = waitFor { texts(this).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() } }

    /**
     * Taps the options item whose title matches case-insensitively by passing it to
     * onOptionsItemSelected. The menu must already exist, and a missing title throws
     * NoSuchElementException.
     */
    private fun BaseDynamicWidgetFragmentV2.menuClick(title: String) = onOptionsItemSelected(menu!!.let { m ->
        (0 until m.size()).map { m.getItem(it) }.first { it.title.toString().equals(title, ignoreCase = true) }
    })

    /**
     * Waits for the first TextInputLayout whose hint begins with hint, then returns its EditText.
     */
    private fun field(fragment: Fragment, hint: String) =
        waitFor { views(fragment.view).filterIsInstance<TextInputLayout>().firstOrNull { it.hint.toString().startsWith(hint) } }.editText!!

    /** The editor of a new item, as "Přidat" opens it. */
    private fun emptyEditor(): MpItemCreateFragment {
        // The rows are awaited first so that the items and the list's menu are in place before the
        // add item is tapped.
        openSection().rows()
        screen<MpItemsFragment>().menuClick("Přidat")
        return screen()
    }

    /** The editor of a new item with everything but [skip] filled in. */
    private fun newItemEditor(skip: String? = null, editor: MpItemCreateFragment = emptyEditor()): MpItemCreateFragment {
        // Each field is filled by its hint, except the one named skip, which stays empty to show
        // that a missing required field keeps sending hidden.
        mapOf("Název" to "Stan pro dva", "Popis" to "Lehký, 2 kg.", "Cena v Kč" to "1200", "Jméno zadavatele" to "Petr Dvořák",
            "E-mail" to "petr@example.com").forEach { (hint, text) -> if (hint != skip) field(editor, hint).setText(text) }
        // Ticks the first subcategory of the first category and hands the configuration back
        // through categoriesChosen, as the category dialog would; newItemIsSentAndListed expects
        // this to send the category "kola".
        editor.categoriesChosen(editor.filterConf!!.apply { categories!![0].subCategories!![0].checked = true })
        return editor
    }

    /**
     * Answers the latest started-for-result request with RESULT_OK and data as the chosen file,
     * then idles so the fragment handles it. Each call consumes one recorded request, so every
     * pick needs a request of its own.
     */
    private fun pick(data: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(data))
        ShadowLooper.idleMainLooper()
    }

    /**
     * The rows are awaited so the Filtr menu item exists, then the dialog is awaited under its tag
     * in the list's child manager.
     */
    private fun filterDialog(list: MpItemsFragment): MPFilterDialogFragment {
        list.rows()
        list.menuClick("Filtr")
        return waitFor { list.childFragmentManager.findFragmentByTag("dialog_filter") as? MPFilterDialogFragment }
    }

    /**
     * Finds the direct child of the recycler view whose subtree shows exactly name, then returns
     * its one SwitchCompat; single fails if that row holds no switch or several.
     */
    private fun MPFilterDialogFragment.switch(name: String) = views(waitFor {
        views(recyclerView).firstOrNull { v -> views(v).any { (it as? TextView)?.text == name } && v.parent == recyclerView }
    }).filterIsInstance<SwitchCompat>().single()

    /**
     * The suffix becomes the file's extension, which is what the app sees of the type; the result
     * is a file URI.
     */
    private fun file(name: String, text: String) = Uri.fromFile(File.createTempFile("mp_", name).apply { writeText(text) })

    @Test
    fun listShowsTheSectionsItems() {
        val rows = openSection().rows().joinToString()
        listOf("Horské kolo", "Běžky", "Dubový stůl").forEach { assertTrue(rows, rows.contains(it)) }
    }

    @Test
    fun filterSwitchesNarrowTheList() {
        val list = openSection()
        // The list updates asynchronously, so the test waits until Běžky is gone, then expects
        // Horské kolo gone too and Dubový stůl still listed.
        filterDialog(list).switch("Sport").performClick()
        val rows = waitFor { list.rows().joinToString().takeIf { !it.contains("Běžky") } }
        assertFalse(rows.contains("Horské kolo"))
        assertTrue(rows.contains("Dubový stůl"))
    }

    @Test
    fun checkingEveryRowOfACategoryChecksItsHeaderInThePostedFilter() {
        val list = openSection()
        val dialog = filterDialog(list)
        // The row is looked up again before each click; after both clicks, the first category's
        // main flag in the view model's filter must be checked.
        repeat(2) { dialog.switch("Kola").performClick() }
        assertTrue(list.mpItemsViewModel.filterConf.value!!.categories!![0].main!!.checked)
    }

    @Test
    fun detailShowsContactsAndComments() {
        val list = openSection()
        list.rows()
        (views(list.view).filterIsInstance<TextView>().first { it.text.startsWith("Horské kolo") }.parent as View).performClick()
        val detail = screen<MpItemDetailFragment>()
        // Waits until a comment's text is shown, then checks the contact and the other comment in
        // the same texts.
        val shown = waitFor { texts(detail).joinToString().takeIf { it.contains("Ano, ozvěte se.") } }
        assertTrue(shown, shown.contains("Jan Novák"))
        assertTrue(shown, shown.contains("Je kolo ještě k mání?"))
    }

    @Test
    fun newItemIsSentAndListed() {
        // Granted up front so that the photo and location steps meet no permission request.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val editor = newItemEditor()
        // Each round taps the last visible add view, takes the first entry of the chooser dialog
        // and answers with a new PNG; two rounds give the two images asserted at the end.
        repeat(2) { n ->
            views(editor.view).filter { it.id == R.id.addTextView && it.visibility == View.VISIBLE }.last().performClick()
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 0, 0)
            pick(file(".png", "photo $n"))
        }
        (views(editor.view).filterIsInstance<TextView>().first { it.text == "Přidejte přílohu GPX" }.parent as View).performClick()
        pick(file(".gpx", "<gpx/>"))
        // Tapping the place field opens a LocationPickerFragment as the editor's child.
        field(editor, "Kde").performClick()
        val picker = waitFor { editor.childFragmentManager.fragments.filterIsInstance<LocationPickerFragment>().firstOrNull() }
        picker.requireView().findViewById<EditText>(R.id.latitudeEditText).setText("49.3")
        picker.requireView().findViewById<EditText>(R.id.longitudeEditText).setText("14.14")
        picker.requireView().findViewById<Button>(R.id.pickButton).performClick()
        // Robolectric records a started service but does not run it, so the address service is
        // built and run by hand with the recorded intent.
        val service = shadowOf(activity.application).nextStartedService
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, service).create().startCommand(0, 1)
        // The host's Geocoder knows no address: the place is shown by its coordinates
        waitFor { field(editor, "Kde").text.toString().takeIf { it == "49.3 , 14.14" } }
        // Sending works only once the required fields are filled, which newItemEditor did; a toast
        // then confirms the creation.
        editor.fab!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Úspěšně vytvořeno" } }
        val list = screen<MpItemsFragment>()
        waitFor { list.rows().joinToString().takeIf { it.contains("Stan pro dva") } }
        val sent = list.mpItemsViewModel.filteredItems.value!!.first { it.title == "Stan pro dva" }
        // Expected: two images, one GPX attachment, latitude 49.3, the place as its coordinate
        // text, price 1200.0 parsed from "1200", and the category ticked in newItemEditor.
        assertEquals(listOf(2, 1, 49.3, "49.3 , 14.14", 1200.0, listOf("kola")),
            listOf(sent.images?.size, sent.attachments?.size, sent.location?.latitude, sent.location?.place, sent.price, sent.categories))
    }

    @Test
    fun editingTheUsersOwnItemKeepsItsPhotosAndShowsItInTheDetail() {
        val own = MPItem(parent = MpParent(slug = "bazar"), title = "Koloběžka", text = "Stará", price = 1800.0, categories = listOf("kola"),
            images = listOf(MpFile(data = "cGhvdG8=", name = "a.png")), contacts = listOf(MpContact(name = "Já", emails = listOf("ja@example.com"))))
        // Created straight through the repository, so the server holds the item before the list
        // loads; its photo lets the test check that editing keeps photos.
        val created = MPItemsRepository.createItem(own)
        // The server's answer carries the item with the id it assigned, which is used later to
        // find the edited item.
        val stored = waitFor { created.value?.data?.item }
        val list = openSection()
        list.rows()
        (views(list.view).filterIsInstance<TextView>().first { it.text.startsWith("Koloběžka") }.parent as View).performClick()
        val detail = screen<MpItemDetailFragment>()
        detail.menuClick("Editovat")
        // The editor opens as a child fragment of the detail, not as a new screen in the
        // container.
        val editor = waitFor { detail.childFragmentManager.fragments.filterIsInstance<MpItemCreateFragment>().firstOrNull() }
        field(editor, "Popis").setText("Jako nová")
        field(editor, "Cena v Kč").setText("1650")
        editor.fab!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Úspěšně upraveno" } }
        // The editor closes over the same detail, which shows the item as saved
        val shown = waitFor { texts(detail).joinToString().takeIf { detail.childFragmentManager.fragments.isEmpty() } }
        assertEquals(detail, screen<MpItemDetailFragment>())
        assertTrue(shown, shown.contains("Jako nová") && shown.contains("Cena: 1650 Kč") && !shown.contains("Stará"))
        // The section is read back through the repository to compare the item as the server now
        // stores it.
        val mine = MPItemsRepository.fetchMpItems("bazar", true)
        val edited = waitFor { mine.value?.data }.items!!.first { it.id == stored.id }
        assertEquals("Jako nová", edited.text)
        // The photos survive even though the editor never touched them.
        assertEquals(stored.images, edited.images)
    }

    @Test
    fun untickedCategoryOfAnEditedItemStaysUntickedAfterRotation() {
        MPItemsRepository.createItem(MPItem(parent = MpParent(slug = "bazar"), title = "Koloběžka", text = "Stará", categories = listOf("kola"),
            contacts = listOf(MpContact(name = "Já", emails = listOf("ja@example.com"))))).let { created -> waitFor { created.value?.data?.item } }
        val list = openSection()
        list.rows()
        (views(list.view).filterIsInstance<TextView>().first { it.text.startsWith("Koloběžka") }.parent as View).performClick()
        screen<MpItemDetailFragment>().menuClick("Editovat")
        // A function rather than a value, because recreation replaces the fragments; every call
        // finds the editor that exists at that moment.
        val editor = { waitFor { screen<MpItemDetailFragment>().childFragmentManager.fragments.filterIsInstance<MpItemCreateFragment>().firstOrNull() } }
        editor().run { categoriesChosen(filterConf!!.apply { categories!![0].subCategories!![0].checked = false }) }
        // The activity reference is replaced, since screen and field must look inside the
        // recreated activity.
        activity = controller.recreate().get()
        // An empty category field shows that the unticked state was restored after recreation.
        assertEquals("", field(editor(), "Kategorie").text.toString())
    }

    @Test
    fun sendIsHiddenUntilTheRequiredFieldsAreFilled() {
        val editor = emptyEditor()
        // An empty editor starts with the send button gone and disabled.
        assertEquals(listOf(View.GONE, false), listOf(editor.fab!!.visibility, editor.fab!!.isEnabled))
        newItemEditor(skip = "Název", editor = editor)
        // With only the title missing, sending stays hidden and disabled.
        assertEquals(listOf(View.GONE, false), listOf(editor.fab!!.visibility, editor.fab!!.isEnabled))
        field(editor, "Název").setText("Stan")
        assertEquals(listOf(View.VISIBLE, true), listOf(editor.fab!!.visibility, editor.fab!!.isEnabled))
    }

    @Test
    fun serverErrorIsShown() {
        // A slug the stub does not know; its error arrives as an AlertDialog message naming that
        // slug.
        openSection("neexistuje")
        val dialog = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("Neznámá sekce neexistuje"))
    }
}
