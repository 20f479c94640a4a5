/*
 * Starts MainActivity for each test on a default Config and the stub content, waits for the import
 * and the dashboard, then drives section lists, the item detail and its actions, favourites,
 * sharing, rating, deep links and the MHD detail. The helpers read a DetailFragment's rows as
 * widgets and their texts, click a row by its visible text, and take the next started activity's
 * intent, so each action is checked either by the intent it starts or by the screen it opens.
 * RatingClient is pointed at the same server, and the Firebase sign-in is undone after each test.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.InitAppCallback
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.RatingClient
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.RatingWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.ContentServer

/** Section lists and the item detail, from the app's start on the stub content. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {

    /**
     * Started with each test instance and stopped in stop().
     */
    private val server = ContentServer().start()
    /**
     * Set in start(); every test drives this one activity.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Resets c to a fresh Config before the content address is set, so settings left by
        // earlier tests do not carry over.
        c.update(Config())
        c.preparatorUrl = server.contentUrl
        c.save()
        CityguidePrefs.tutorialShown = true
        RatingClient.baseUrl = server.baseUrl
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both the end of the import and the added dashboard are required before a test starts
        // navigating.
        idleUntil { !activity.dbImporting && activity.navigator.isDashboardAdded() }
    }

    @After
    fun stop() {
        server.stop()
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Polls up to 250 times, about 5 s in 20 ms sleeps, and drains the main looper between checks;
     * it returns as soon as done() holds and otherwise fails after a last check.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(250) {
            if (done()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Looks the section up in the database by its URL; the !! throws when the import did not bring
     * that section.
     */
    private fun list(url: String) = db.sectionDao().loadFullByUrl(url)!!

    /**
     * first throws when the section has no item with that guid.
     */
    private fun item(url: String, guid: Long): ItemFull = list(url).items.first { it.guid == guid }

    /** Opens the detail of [item] and waits for its rows. */
    private fun detail(item: ItemFull): DetailFragment {
        activity.navigator.navigateToDetail(item)
        // Waits for the detail's adapter to hold rows, not just for the fragment, because the rows
        // are filled after the fragment appears.
        idleUntil { (screen() as? DetailFragment)?.w?.adapter?.model?.isNotEmpty() == true }
        return screen() as DetailFragment
    }

    private fun DetailFragment.rows(): List<MyDynamicWidget<*>> = w.adapter!!.model.toList()

    /**
     * Gives the text of each widget type that shows one; any other row, or a business card without
     * a name, yields nothing.
     */
    private fun DetailFragment.texts(): List<String> = rows().mapNotNull {
        when (it) {
            is TextWidget -> it.text
            is BasicButtonWidget -> it.title
            is RoundedButtonWidget -> it.text
            is ListItemWidgetPoi -> it.titleText
            is ListItemWidgetV2 -> it.titleText
            is BusinessCardWidget -> it.businessCard?.name
            else -> null
        }
    }

    /**
     * Clicks the first button, rounded button or POI row whose text matches by calling its
     * listener with a new throw-away View; it throws if no row matches or the row has no listener.
     */
    private fun DetailFragment.click(text: String) = rows().first {
        (it as? BasicButtonWidget)?.title == text || (it as? RoundedButtonWidget)?.text == text || (it as? ListItemWidgetPoi)?.titleText == text
    }.onClickListener!!.onClick(View(activity))

    /** The next activity started, past the start's location permission request. */
    private fun nextIntent(): Intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    @Test
    fun aListSectionShowsItsItemsAndOpensThemInAPagerSwipedWithTheArrows() {
        // Opens the list section through the navigator and waits until its list has rows.
        activity.navigator.navigateToSection(list("cityguide://list"))
        idleUntil { (screen() as? SectionListFragment)?.w?.adapter?.model?.isNotEmpty() == true }
        val rows = (screen() as SectionListFragment).w.adapter!!.model.filterIsInstance<ListItemWidgetV2>()
        assertEquals(setOf("Radnice", "Městské muzeum", "Městský park"), rows.map { it.titleText }.toSet())

        // Tapping Městské muzeum opens a pager over the section's items, which has to settle on
        // guid 102, and the right arrow has to be visible.
        rows.first { it.titleText == "Městské muzeum" }.onClickListener!!.onClick(View(activity))
        idleUntil { (screen() as? SectionViewPagerFragment)?.view?.findViewById<ViewPager2>(R.id.pager)?.adapter != null }
        val pager = screen()!!.requireView().findViewById<ViewPager2>(R.id.pager)
        val items = (pager.adapter as DetailFragmentAdapter).items
        idleUntil { items[pager.currentItem].guid == 102L }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fabArrowRight).visibility)

        // Clicks whichever arrow leads to the other item, right when the pager is at 0 and left
        // otherwise; the pager then has to show guid 101.
        val other = if (pager.currentItem == 0) R.id.fabArrowRight else R.id.fabArrowLeft
        activity.findViewById<View>(other).performClick()
        idleUntil { items[pager.currentItem].guid == 101L }
    }

    @Test
    fun theDetailShowsItsPartsAndItsActionsStartTheirIntents() {
        val fragment = detail(item("cityguide://list", 101))
        idleUntil { "Městské muzeum" in fragment.texts() }
        val texts = fragment.texts()
        listOf("Radnice", "Velké náměstí 1", "Koupit vstupenku", "Vánoční trh", "Otevírací doba (PDF)", "RADNICE10",
            "Ing. Jana Nováková", "Zaplatit prohlídku", "Zaplatit SMS", "Hodnocení", "Zobrazit online detail"
        ).forEach { assertTrue("$it in $texts", it in texts) }
        assertTrue(fragment.rows().any { it is SlideWidget })

        // Each action is checked through the intent it starts: a tel URI, a mailto URI, a chooser
        // whose wrapped intent carries the box ID as text, and an smsto intent with its number and
        // body.
        fragment.click("Podatelna")
        assertEquals("tel:+420 382 201 111", nextIntent().data.toString())
        fragment.click("podatelna@mesto.example")
        assertEquals("mailto:podatelna@mesto.example", nextIntent().data.toString())
        fragment.click("Datová schránka")
        assertEquals("abc123x", nextIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        fragment.click("Zaplatit SMS")
        nextIntent().let { assertEquals("smsto:90206", it.data.toString()); assertEquals("RADNICE 100", it.getStringExtra("sms_body")) }

        // The promo code row opens a dialog tagged promo_dialog in the detail's own child fragment
        // manager, not the activity's.
        fragment.click("RADNICE10")
        idleUntil { fragment.childFragmentManager.findFragmentByTag("promo_dialog") != null }

        // The payment row opens a QR code screen with its image set; popping the back stack
        // returns to the detail so the gallery row can still be clicked.
        fragment.click("Zaplatit prohlídku")
        idleUntil { screen() is QrCodeFragment }
        assertNotNull((screen()!!.requireView().findViewById<android.widget.ImageView>(R.id.qrImageView)).drawable)
        activity.supportFragmentManager.popBackStackImmediate()

        // The first image row opens the photo pager.
        fragment.rows().first { it is ImageWidget }.onClickListener!!.onClick(View(activity))
        idleUntil { screen() is PhotoPagerFragment }
    }

    @Test
    fun aDateGoesToTheCalendar() {
        val fragment = detail(item("cityguide://events", 201))
        // The date row is the button with the time icon; it starts an ACTION_INSERT intent whose
        // title extra is the event's name.
        fragment.rows().filterIsInstance<BasicButtonWidget>().first { it.iconUrl == "assets://time" }.onClickListener!!.onClick(View(activity))
        nextIntent().let {
            assertEquals(Intent.ACTION_INSERT, it.action)
            assertEquals("Vánoční trh", it.getStringExtra("title"))
        }
    }

    @Test
    fun theHeartTogglesTheFavouriteAndShareSendsTheItem() {
        val fragment = detail(item("cityguide://list", 101))
        // favItem is the heart's menu item; selecting it twice adds 101 to the stored favourites
        // and then removes it.
        fragment.onOptionsItemSelected(fragment.favItem!!)
        assertTrue(101L in CityguidePrefs.favoriteItems)
        fragment.onOptionsItemSelected(fragment.favItem!!)
        assertFalse(101L in CityguidePrefs.favoriteItems)

        // Earlier started activities are cleared first so the wait only sees what share starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        fragment.share()
        idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        // The shared text sits in the chooser's wrapped intent and begins with the item's title.
        assertTrue(nextIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Radnice"))
    }

    @Test
    fun ratingAsksToSignInThenSavesTheRatingAndReloadsTheWidgets() {
        val fragment = detail(item("cityguide://list", 101))
        // Without a signed-in user, the rate button shows an alert with the sign-in message rather
        // than the rating dialog.
        fragment.click(activity.getString(R.string.rate))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.no_authorized_text_rating), ask.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())

        FirebaseAuth.getInstance().signInWithEmail("jana@example.cz")
        // Once signed in, the same button opens the dialog tagged rating_dialog in the activity's
        // fragment manager.
        fragment.click(activity.getString(R.string.rate))
        idleUntil { activity.supportFragmentManager.findFragmentByTag("rating_dialog") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("rating_dialog") as DialogFragment).dialog as AlertDialog
        dialog.findViewById<android.widget.EditText>(R.id.ratingCommentEditText)!!.setText("Krásná radnice")
        // Confirming with a comment sends the rating; the detail then reloads its widgets, so the
        // summary counts one rating and the commentary holds that single comment.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { fragment.rows().filterIsInstance<RatingWidget>().single().summary?.count == 1 }
        idleUntil { fragment.rows().filterIsInstance<RatingCommentaryWidget>().single().comments?.singleOrNull()?.text == "Krásná radnice" }
    }

    @Test
    fun deepLinksOpenTheSectionOrTheItemAndAMissingItemIsReported() {
        // InitAppCallback is invoked directly: a guid of 1 opens a section list and 102 the detail
        // of that item, and the last argument, an app detail link or a server web address, also
        // opens the matching item's detail.
        InitAppCallback(activity, 1, null, null).invoke(null, null)
        idleUntil { screen() is SectionListFragment }
        InitAppCallback(activity, 102, null, null).invoke(null, null)
        idleUntil { (screen() as? DetailFragment)?.texts()?.contains("Městské muzeum") == true }
        InitAppCallback(activity, null, null, "cityguide://detail/201").invoke(null, null)
        idleUntil { (screen() as? DetailFragment)?.texts()?.contains("Vánoční trh") == true }
        InitAppCallback(activity, null, null, "${server.baseUrl}/web/radnice").invoke(null, null)
        idleUntil { (screen() as? DetailFragment)?.texts()?.contains("Radnice") == true }

        // An unknown guid is reported with the unavailable-content toast.
        activity.navigator.navigateToDetail(itemGuid = 999)
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.unavailable_content) }
    }

    @Test
    fun theMhdDetailShowsTheItemAndOpensItOnline() {
        val item = item("cityguide://list", 101)
        // Opens MHDDetailFragment directly; its first row is the title text, and its only button
        // starts a view intent on the item's URL.
        activity.navigator.navigate(MHDDetailFragment.newInstance(item))
        idleUntil { (screen() as? MHDDetailFragment)?.w?.adapter?.model?.isNotEmpty() == true }
        val rows = (screen() as MHDDetailFragment).w.adapter!!.model
        assertEquals("Radnice", (rows.first() as TextWidget).text)
        rows.filterIsInstance<BasicButtonWidget>().single().onClickListener!!.onClick(View(activity))
        assertEquals(item.url, nextIntent().data.toString())
    }
}
