/*
 * Drives the whole app under Robolectric against a stub content server: each test starts
 * MainActivity with the server's content URL, waits for the import, then opens screens through app
 * links and works their rows, dialogs and tutorial pages. The helpers chain: open() returns a
 * widget-list screen once its rows exist, row() finds a row by the text that label() reads from
 * its widget, view() turns that widget into its bound item view, and click() presses the rounded
 * button inside that view. Every step that can post work idles the main looper before the UI is
 * read, and the server is stopped after each test.
 */
package cz.jalmevel.cityguide.fragment

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.fragment.tutorial.TutorialFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FragmentAreaPicker
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.ExpandableNotificationWidget
import cz.jalmevel.cityguide.widget.RoundedButtonMap
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.fragments.DevDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.ContentServer

/** Settings, developer tools, About, the tutorial and the not-implemented screen, from the start on the stub content. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class SettingsTest {

    /**
     * One server per test instance, since JUnit builds a new instance for each test; tests that
     * count downloads read its request log.
     */
    private val server = ContentServer().start()

    @After
    fun stop() = server.stop()

    /**
     * tutorialShown defaults to true so the app opens on its normal screen; false forces the
     * first-run tutorial, and null leaves the stored flag as an earlier start left it, which the
     * tutorial test uses to check that finishing the tutorial was saved.
     */
    private fun start(tutorialShown: Boolean? = true): MainActivity {
        // The URL is set and saved before the activity is built, because setup() takes the
        // activity through its start-up, when the import that dbImporting tracks begins.
        c.preparatorUrl = server.contentUrl
        c.save()
        tutorialShown?.let { CityguidePrefs.tutorialShown = it }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Returns only once importing has stopped and the container holds a fragment, so every
        // test begins from a settled first screen.
        idleUntil { !activity.dbImporting && activity.screen() != null }
        return activity
    }

    private fun string(res: Int) = RuntimeEnvironment.getApplication().getString(res)

    /**
     * The fragment in R.id.container is what the tests treat as the current screen; it is null
     * until something is placed there.
     */
    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    /** Opens an app link and waits for its screen's rows. */
    private fun MainActivity.open(link: String): BaseDynamicWidgetFragmentV2 {
        // The old screen is kept so that the wait below can tell a new instance from it; reopening
        // settings while settings is showing would otherwise pass at once on the old fragment's
        // rows.
        val before = screen()
        SchemeHandler.handleSpecials(SchemeHandler.parseUrl(link), navigator)
        // The wait needs a different fragment instance with a non-empty model, because a screen's
        // rows arrive after the fragment is attached; the cast on the next line then fails if the
        // link opened some other kind of screen.
        idleUntil { (screen() as? BaseDynamicWidgetFragmentV2)?.takeIf { it !== before }?.w?.adapter?.model?.isNotEmpty() == true }
        return screen() as BaseDynamicWidgetFragmentV2
    }

    private fun BaseDynamicWidgetFragmentV2.rows() = w.adapter!!.model

    /**
     * Reads the text shown on each supported row type; any other widget gives null, so row() and
     * the label lists never match an image row by accident.
     */
    private fun label(widget: MyDynamicWidget<*>): String? = when (widget) {
        is TextWidget -> widget.text
        is RoundedButtonWidget -> widget.text
        is SwitchWidget -> widget.title
        is ExpandableNotificationWidget -> widget.pushCategoryGroup?.groupName
        is BasicButtonWidget -> widget.title
        else -> null
    }

    /**
     * first() throws when no row has the label, and when several rows share a label the topmost
     * one wins.
     */
    private fun BaseDynamicWidgetFragmentV2.row(label: String) = rows().first { label(it) == label }

    private fun BaseDynamicWidgetFragmentV2.view(widget: MyDynamicWidget<*>): View {
        // Idles first so that pending binds are done; the holder lookup succeeds only for rows the
        // list has laid out, which the tall screen in the class's qualifiers makes true for every
        // row.
        ShadowLooper.idleMainLooper()
        // indexOf compares by equality, so the position is that of the first row equal to the
        // widget.
        return w.recyclerView!!.findViewHolderForAdapterPosition(rows().indexOf(widget))!!.itemView
    }

    private fun BaseDynamicWidgetFragmentV2.click(label: String) {
        // Only rows whose layout has R.id.roundedButton can be clicked this way; idling afterwards
        // lets the navigation or dialog that the button posts take effect before the test looks.
        view(row(label)).findViewById<Button>(R.id.roundedButton).performClick()
        ShadowLooper.idleMainLooper()
    }

    private inline fun <reified T : MyBaseDynamicWidgetDialogFragment> MainActivity.dialog(tag: String): T {
        // Idles so that the dialog fragment's show transaction is committed before the lookup by
        // tag; the reified cast fails at once if the tag holds another fragment type or no
        // fragment.
        ShadowLooper.idleMainLooper()
        return supportFragmentManager.findFragmentByTag(tag) as T
    }

    /**
     * Depth-first search: the view itself if it is an EditText, otherwise the first EditText found
     * among its children in order, or null if there is none; used to reach the text field inside
     * an alert dialog's window.
     */
    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }

    /**
     * Unlike the screen version, this does not idle, so callers use it only after dialog() has
     * idled.
     */
    private fun MyBaseDynamicWidgetDialogFragment.view(position: Int): View =
        recyclerView!!.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun settingsShowTheirCategoriesInTheConfiguredOrder() {
        val settings = start().open("cityguide://settings")
        val labels = settings.rows().map { label(it) }
        // The version row is matched by prefix because its text continues after the server URL.
        val order = listOf(
            labels.indexOfFirst { it?.startsWith("Verze: 1.0\n" + server.contentUrl) == true },
            labels.indexOf("Promo kódy"), labels.indexOf("RADNICE10"),
            labels.indexOf("Oznámení"), labels.indexOf("Všechna oznámení"), labels.indexOf("Oznámení podle místa"),
            settings.rows().indexOfFirst { it is ExpandableNotificationWidget }, labels.indexOf("Aplikace"), labels.indexOf("Podmínky užití"),
            labels.indexOf(string(R.string.edit_dashboard_title)), labels.indexOf("Aktualizovat data"), labels.indexOf("Smazat databázi"))
        // order holds each expected row's index, with -1 for a missing row. The check needs the
        // first index to be 0 and each index to lie in 0 until the next, so [0, 3, 5] passes while
        // [0, -1, 5] or [0, 5, 3] fails; the message prints the whole list.
        assertTrue(order.toString(), order.first() == 0 && order.zipWithNext().all { (a, b) -> a in 0 until b })
        // With developer mode off, as on a fresh start, the test expects no "Vývoj" row.
        assertFalse(labels.contains("Vývoj"))
    }

    @Test
    fun aNotificationSwitchChangesThePushTagAndStays() {
        val activity = start()
        val settings = activity.open("cityguide://settings")
        val switch = settings.view(settings.row("Kultura")).findViewById<SwitchCompat>(R.id.switchView)
        // on is the state the click will produce, so the test holds whichever way the switch
        // starts.
        val on = !switch.isChecked
        switch.performClick()
        val tags = mutableMapOf<String, String>()
        // The map is read right after getTags returns, so the assertion relies on the callback
        // having filled it by then.
        OneSignal.getTags { json -> json!!.keys().forEach { tags[it] = json.getString(it) } }
        assertEquals(if (on) "1" else "0", tags["kultura"])
        // Reopening settings builds new widgets, so the checked value here comes from stored state
        // and not from the clicked view.
        assertEquals(on, (activity.open("cityguide://settings").row("Kultura") as SwitchWidget).checked)
    }

    @Test
    fun aNotificationGroupExpandsAndItsMasterSwitchSetsAll() {
        val settings = start().open("cityguide://settings")
        // The group row is picked by type as well as name because label() also gives "Kultura" for
        // the plain switch row, and row() would return whichever comes first.
        val group = settings.view(settings.rows().first { it is ExpandableNotificationWidget && it.pushCategoryGroup?.groupName == "Kultura" })
        val content = group.findViewById<View>(R.id.contentLinearLayout)
        assertEquals(View.GONE, content.visibility)
        group.findViewById<View>(R.id.titleLinearLayout).performClick()
        assertEquals(View.VISIBLE, content.visibility)
        val all = group.findViewById<SwitchCompat>(R.id.allSwitch)
        // Turning the master switch off first makes the next click switch everything on, whatever
        // state the defaults or earlier tests left.
        if (all.isChecked) all.performClick()
        all.performClick()
        // The checks at 0 and 1 are expected to follow the master switch both on and off.
        assertTrue(OneSignalHandler.isNotifChecked(0) && OneSignalHandler.isNotifChecked(1))
        all.performClick()
        assertFalse(OneSignalHandler.isNotifChecked(0) || OneSignalHandler.isNotifChecked(1))
    }

    @Test
    fun theLocalizedNotificationDialogSavesTheChosenAreas() {
        val activity = start()
        val settings = activity.open("cityguide://settings")
        val button = settings.rows().first { it is RoundedButtonMap } as RoundedButtonMap
        assertEquals("Vyberte oblast", button.text)
        settings.view(button).findViewById<Button>(R.id.roundedButton).performClick()
        val picker = activity.dialog<SettingsLocalizedNotifDialogFragment>(FragmentAreaPicker.TAG)
        // Toggling the switch in row 1 of the picker writes its area to preferences at once,
        // before the dialog is confirmed.
        picker.view(1).findViewById<SwitchCompat>(R.id.switchView).performClick()
        assertEquals(setOf("Budějovické předměstí"), CityguidePrefs.localizedNotif)
        (picker.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Only after the positive button does the area appear on the button and its segment get
        // subscribed with "1".
        ShadowLooper.idleMainLooper()
        assertEquals("Budějovické předměstí", button.text)
        assertEquals("1", OneSignalHandler.subscribedValueSegments!!["Budějovické předměstí"])
    }

    @Test
    fun updateReimportsTheContentAndEditDashboardOpens() {
        val activity = start()
        val settings = activity.open("cityguide://settings")
        // Counts the content downloads already logged, so the assertion below checks that the
        // update fetched exactly once more.
        val imports = server.requests.count { it.startsWith("GET /content.json") }
        settings.click("Aktualizovat data")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Data jsou aktuální" }
        assertEquals(imports + 1, server.requests.count { it.startsWith("GET /content.json") })
        // The edit-dashboard row's label comes from a string resource rather than fixed text.
        settings.click(string(R.string.edit_dashboard_title))
        assertTrue(activity.screen() is DashboardEditFragment)
    }

    @Test
    fun theVersionRowOpensDevModeAndTurningItOnShowsTheDevTools() {
        val activity = start()
        val settings = activity.open("cityguide://settings")
        // Row 0 is the version row, as the ordering test checks; clicking its whole item opens the
        // developer dialog.
        settings.view(settings.rows()[0]).performClick()
        val dev = activity.dialog<DevDialogFragment>(DevDialogFragment.TAG)
        // The toggle in row 1 of the developer dialog turns developer mode on, and the toolbar
        // subtitle shows it.
        dev.view(1).findViewById<ToggleButton>(R.id.toogleButton).performClick()
        assertEquals("Vývoj", activity.supportActionBar!!.subtitle)
        dev.dismiss()
        // The tool rows are checked on a freshly opened settings screen.
        val tools = activity.open("cityguide://settings")
        val labels = tools.rows().map { label(it) }
        listOf("Smazat data aplikace", "Importovat data", "Aktualizovat z testovací adresy", "Prohlédnout ikony", "Zobrazit úvod", "Log")
            .forEach { assertTrue(it, it in labels) }
        tools.click("Prohlédnout ikony")
        assertTrue((activity.screen() as DebugIconFragment).rows().any { label(it) == "assets://about" })
        activity.open("cityguide://settings").click("Log")
        assertTrue(activity.screen() is LoggerFragment)
    }

    @Test
    fun devToolsImportFromANewUrlAndUpdateFromTheTestUrl() {
        val activity = start()
        // Turns developer mode on directly, skipping the version-row dialog that the previous test
        // goes through.
        cz.jalmevel.et_kutils.DebugModeUtils.setDebugMode(true, activity)
        val tools = activity.open("cityguide://settings")
        // The address typed in as a new test URL; the stub serves it under the base URL, not the
        // content URL.
        val stack = server.baseUrl + "/stack/events.json"
        tools.click("Importovat data")
        var list = ShadowDialog.getLatestDialog() as AlertDialog
        // The last item of the import list opens the dialog where an address is typed;
        // performItemClick with a null view needs only the position.
        list.listView.performItemClick(null, list.listView.count - 1, 0)
        ShadowLooper.idleMainLooper()
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        // The text field sits somewhere in the dialog's decor view, so editText() searches the
        // tree for it.
        edit.window!!.decorView.editText()!!.setText(stack)
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Confirming stores the address as the only saved test URL.
        assertEquals(listOf(stack), CityguidePrefs.testXmlUrls)
        tools.click("Importovat data")
        list = ShadowDialog.getLatestDialog() as AlertDialog
        // With one saved address, the second-to-last list item is expected to be that address;
        // picking it imports from it, which the request log then shows.
        list.listView.performItemClick(null, list.listView.count - 2, 0)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Import proběhl" }
        assertTrue(server.requests.any { it.startsWith("GET /stack/events.json") })
        tools.click("Aktualizovat z testovací adresy")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Aktualizace hotova" }
        assertEquals("Aktualizace hotova", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutShowsTheLogoHeaderAndTextWithAWorkingEmailLink() {
        val about = start().open("cityguide://about")
        // Row 0 is the logo image and row 2 the title text; row 1 is not checked.
        assertEquals(R.drawable.about_logo, (about.rows()[0] as ImageWidget).drawableRes)
        assertEquals("Průvodce městem", label(about.rows()[2]))
        val text = about.view(about.rows().first { it is TextWidgetWithChromeTab }).findViewById<TextView>(R.id.textView)
        // single() demands exactly one clickable span in the text: the mail link.
        val link = (text.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        link.onClick(text)
        // Clicking the link starts an activity whose data is the mail link itself.
        assertEquals("mailto:info@example.org", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun theFirstRunOpensTheTutorialOnce() {
        // false makes this a first run, so the container holds the tutorial tabs and not the
        // dashboard.
        val activity = start(tutorialShown = false)
        val tutorial = activity.screen() as TutorialTabFragment
        val button = tutorial.requireView().findViewById<Button>(R.id.button)
        val pager = tutorial.requireView().findViewById<ViewPager>(R.id.viewPager)
        assertEquals("Další", button.text)
        // Two presses move the pager from page 0 to page 2, where the button's text changes to
        // "Začít".
        button.performClick()
        button.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, pager.currentItem)
        assertEquals("Začít", button.text)
        // Page 2's rows load after the page is shown, so the test waits for a SwitchWidget row to
        // appear.
        val page = tutorial.viewPagerAdapter!!.getItem(2) as TutorialFragment
        idleUntil { page.w.adapter?.model?.any { it is SwitchWidget } == true }
        assertTrue(page.rows().any { it is SwitchWidget })
        button.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.screen() is DashboardFragment)

        // Opening the tutorial again through the navigator and skipping it must also end on the
        // dashboard.
        activity.navigator.navigateToTutorial()
        ShadowLooper.idleMainLooper()
        (activity.screen() as TutorialTabFragment).requireView().findViewById<Button>(R.id.skipButton).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.screen() is DashboardFragment)
        // null keeps the stored flag, so a fresh activity that opens on the dashboard shows that
        // the finished tutorial was recorded.
        assertTrue(start(tutorialShown = null).screen() is DashboardFragment)
    }

    @Test
    fun aSectionWithNoScreenShowsTheNotImplementedScreen() {
        val activity = start()
        // No screen handles this URL, so the section goes to the not-implemented screen, whose
        // rows also arrive after it attaches.
        activity.navigator.navigateToSection(SectionBrief().apply { url = "cityguide://unknown" })
        idleUntil { (activity.screen() as? NotImplementedFragment)?.rows()?.isNotEmpty() == true }
        val screen = activity.screen() as NotImplementedFragment
        assertEquals(R.drawable.not_implemented, (screen.rows()[0] as ImageWidget).drawableRes)
        assertNotNull(screen.rows().firstOrNull { label(it) == "Tato část zatím není k dispozici." })
    }
}
