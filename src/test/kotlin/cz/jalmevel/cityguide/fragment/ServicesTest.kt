/*
 * Runs the survey, defects, booking and block-cleaning screens of the app through Robolectric
 * against a stub content server. start points the content at the server, skips the tutorial and
 * waits for the database import. open navigates through the scheme handler to a section guid. rows
 * waits until the container holds a fragment of the wanted type whose adapter model passes a
 * condition, then returns a copy of that model. The tests drive those widget models directly,
 * through their click, text and selection callbacks, and check the requests the server records.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.onesignal.OneSignal
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.db
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.NoDataWidget
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.defects.DefectWidgetFactory
import cz.jalmevel.et_kutils.defects.DefectsPrefs
import cz.jalmevel.et_kutils.widgetBase.widgets.CheckBoxWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.ContentServer
import java.util.Calendar

/** Defects, booking and the survey, from the app's start on the stub content. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    /**
     * JUnit creates an instance per test, so each test has its own server.
     */
    private val server = ContentServer().start()

    @After
    fun stop() {
        server.stop()
        // The device user id set by the defects tests is cleared so it does not carry over into
        // the next test through the shared OneSignal property.
        OneSignal.deviceUserId = null
    }

    /**
     * Tries done up to 250 times, idling the main looper and sleeping 20 ms between tries, which
     * is about five seconds at most; it never fails by itself, so a condition that never holds
     * shows up as the assertion or cast after it failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(250) {
            if (done()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // One last idle runs only when every try has failed; an early return skips it.
        ShadowLooper.idleMainLooper()
    }

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        c.preparatorUrl = server.contentUrl
        c.save()
        CityguidePrefs.tutorialShown = true
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Waiting for dbImporting to clear keeps the tests from reading sections before the
        // content is in the database.
        idleUntil { !activity.dbImporting }
        return activity
    }

    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Sections open through the app's section scheme URI with the guid as its last segment.
     */
    private fun MainActivity.open(section: Long) = SchemeHandler.handleSpecials(Uri.parse("cityguide://section/$section"), navigator)

    /** The rows of the screen once it is a [T] with rows that pass [ready]. */
    private inline fun <reified T : BaseDynamicWidgetFragmentV2> MainActivity.rows(
        crossinline ready: (List<MyDynamicWidget<*>>) -> Boolean = { it.isNotEmpty() }
    ): List<MyDynamicWidget<*>> {
        // The screen is read again on every round, so a fragment replaced during the wait is still
        // caught.
        idleUntil { (screen() as? T)?.w?.adapter?.model?.let { ready(it) } == true }
        // toList returns a copy, so later model changes leave it alone; this lets a test compare
        // sizes before and after an action.
        return (screen() as T).w.adapter!!.model.toList()
    }

    private fun List<MyDynamicWidget<*>>.texts() = filterIsInstance<TextWidget>().map { it.text }

    /**
     * Only defect rows have a title; other rows give null and drop out of mapNotNull.
     */
    private fun titleOf(row: MyDynamicWidget<*>) = (row as? DefectWidgetFactory.DefectWidget)?.title

    /**
     * The listener is called with a null view, and the call throws if the widget has no listener.
     */
    private fun MyDynamicWidget<*>.click() = onClickListener!!.onClick(null)

    /**
     * The text goes through the text-changed delegate together with the widget's own isValid
     * result for it.
     */
    private fun EditTextWidget.type(text: String) = textChangedDelegate!!.afterTextChanged(text, isValid(text))

    @Test
    fun surveyShowsItsQuestionsWithChoicesTextAndRating() {
        // Section 12 is the survey.
        val rows = start().apply { open(12) }.rows<AdvancedSurveyFragment>()
        assertTrue(rows.texts().containsAll(listOf("Q1 radibutton", "Q2 multiplechoice", "Q3 textfield", "Q4 rating")))
        val pickers = rows.filterIsInstance<TextPickerWidget<*, *>>()
        // The first picker holds the single-choice labels, in order, as its texts values.
        assertEquals(listOf("item1", "item2", "item3"), pickers[0].texts!!.values.toList())
        assertEquals(listOf("item1", "item2", "item3"), rows.filterIsInstance<CheckBoxWidget>().map { it.label })
        assertEquals("Q3 textfield", rows.filterIsInstance<EditTextWidget>().single().hint)
        // The second picker is the rating, preselected at 5.
        assertEquals(5, pickers[1].selectedItem)
    }

    @Test
    fun defectsListShowsServerAndUnsentDefectsOpensOneAndSendsANewReport() {
        OneSignal.deviceUserId = "device-1"
        // An unsent defect is stored locally, and the list shows it ahead of the defect from the
        // server.
        DefectsPrefs.saveInCompleteDefect(Defect(title = "Díra v silnici"))
        val activity = start().apply { open(4) }
        val list = activity.rows<DefectsListFragment>()
        // The order is fixed: the local unsent defect comes first, then the server's.
        assertEquals(listOf("Díra v silnici", "Rozbitá lampa"), list.mapNotNull { titleOf(it) })
        list.first { titleOf(it) == "Rozbitá lampa" }.click()
        assertTrue(activity.rows<DefectFragment>().texts().containsAll(listOf("Rozbitá lampa", "Oprava je objednána.")))

        // Back returns to the list, which is then read afresh as the baseline for the size check
        // at the end.
        activity.onBackPressed()
        val defects = activity.rows<DefectsListFragment>()
        val screen = activity.screen() as DefectsListFragment
        // The options menu may be empty at first, so the wait is on its size before Nová is looked
        // up.
        idleUntil { (screen.menu?.size() ?: 0) > 0 }
        screen.onOptionsItemSelected(screen.menu!!.let { menu -> (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == "Nová" } })
        val form = activity.rows<DefectFragment>()
        // The first text field takes the text that the list later shows as the new defect's title.
        form.filterIsInstance<EditTextWidget>().first().type("Spadlý strom")
        form.filterIsInstance<RoundedButtonWidget>().single().click()
        // The wait is for the list to contain the new title, which follows the send request.
        val after = activity.rows<DefectsListFragment> { rows -> rows.any { titleOf(it) == "Spadlý strom" } }
        assertTrue(server.requests.contains("POST /tickets/send"))
        // There is exactly one row more than before: the sent report joins the list and no other
        // row is lost.
        assertEquals(defects.size + 1, after.size)
    }

    @Test
    fun aDefectsDeepLinkOpensTheDefect() {
        OneSignal.deviceUserId = "device-1"
        // A view intent carrying a guid and item type 7 as extras opens the defect directly,
        // without going through the list.
        val activity = start(Intent(Intent.ACTION_VIEW).putExtra("guid", 8001L).putExtra("itemType", 7))
        assertTrue(activity.rows<DefectFragment>().texts().containsAll(listOf("Rozbitá lampa", "Řeší se · 01.12.2026")))
    }

    private fun openBooking(activity: MainActivity): BookingFragment {
        // The booking section's only item goes to navigateToBookings, and single throws if the
        // section holds any other number of items.
        activity.navigator.navigateToBookings(db.sectionDao().loadFullByUrl("cityguide://booking")!!.items.single())
        idleUntil { activity.screen() is BookingFragment }
        return activity.screen() as BookingFragment
    }

    @Test
    fun bookingLoadsFreeDaysThenTimesAndSendsWhenNameAndEmailAreValid() {
        val activity = start()
        val booking = openBooking(activity)
        val form = activity.rows<BookingFragment> { rows -> rows.any { it is RoundedButtonWidget } }
        // Destructuring takes the first two text fields as name and email.
        val (name, email) = form.filterIsInstance<EditTextWidget>()
        val send = form.filterIsInstance<RoundedButtonWidget>().single()
        // Clicking the fourth text field opens the date picker.
        form.filterIsInstance<EditTextWidget>()[3].click()
        idleUntil { activity.supportFragmentManager.fragments.any { it is DatePickerDialog } }
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<DatePickerDialog>().single()
        // The first selectable day is kept and picked twice, once for each server answer.
        val day = picker.selectableDays.first()
        // The picker offers exactly the days the fragment loaded.
        assertEquals(booking.loadedDays!!.size, picker.selectableDays.size)
        // pick calls the picker's date listener with the calendar's fields as a user choice would;
        // Calendar months are zero-based, as the listener receives them.
        fun pick(day: Calendar) = picker.onDateSetListener.onDateSet(picker, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        // an answer without attributes shows no times
        server.handle("/booking/terms") { ContentServer.Response(200, "{}") }
        // With the terms answer set to an empty object, the time picker shows up but holds no
        // times.
        pick(day)
        val times = form.filterIsInstance<TextPickerWidget<String, String>>().single()
        idleUntil { !times.hidden }
        assertEquals(emptyList<String>(), times.texts!!.keys.toList())
        // ServicesHandlers is registered on the server, and after that the same day picked again
        // yields five times.
        stubs.server.ServicesHandlers(server)
        pick(day)
        idleUntil { !times.texts.isNullOrEmpty() }
        assertEquals(listOf("09:00", "10:00", "11:00", "14:00", "15:00"), times.texts!!.keys.toList())
        // 10:00 is selected through the picker's callback.
        times.onSelected!!("10:00")
        name.type("Jan Novák")
        // An email without a domain keeps send disabled, even with a name and a time set.
        email.type("jan@")
        assertFalse(send.isEnable)
        email.type("jan@example.cz")
        assertTrue(send.isEnable)
        // another day drops the time picked for the first one
        pick(picker.selectableDays[1])
        // Send is disabled until a time is chosen again for the new day.
        assertFalse(send.isEnable)
        times.onSelected!!("10:00")
        assertTrue(send.isEnable)
        send.click()
        // Sending is confirmed by an alert dialog with the thank-you message.
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Děkujeme, rezervace byla přijata.", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
        // server.requests holds the method and path of each request, so the send is checked as a
        // POST to the booking send path.
        assertTrue(server.requests.contains("POST /booking/send"))
    }

    @Test
    fun bookingSaysWhenThereAreNoFreeDaysOrNoConnection() {
        val activity = start()
        // A days answer with an empty attribute list means that no day is free.
        server.handle("/booking/days") { ContentServer.Response(200, "{\"entities\": {\"attribute\": []}}") }
        openBooking(activity)
        assertEquals("Bohužel nejsou volné termíny pro rezervaci.",
            (activity.rows<BookingFragment>().single() as NoDataWidget).text)
        activity.onBackPressed()
        // Pointing the days URL at port 1 of localhost keeps the request from reaching the stub
        // server, so the screen shows the no-connection text.
        c.bookingDaysUrl = "http://localhost:1/booking/days"
        openBooking(activity)
        assertEquals(activity.getString(R.string.error_no_internet_general),
            (activity.rows<BookingFragment>().single() as NoDataWidget).text)
    }

    /** WorkManager reads Robolectric's clock here, so moving the clock on runs a delayed reminder. */
    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = ["androidx.work"])
    fun blockCleaningPlansThreeRemindersListedFirstRunsOneCancelsThemAndSearches() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // The executor runs each task at once on the calling thread, so enqueued work is recorded
        // without waiting on a background pool.
        androidx.work.WorkManager.initialize(context, androidx.work.Configuration.Builder().setExecutor { it.run() }.build())
        try {
            val activity = start()
            // the cleanings in 10 and 17 days at 7:00
            fun inDays(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days); set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 0) }.time
            // The dates of items 501 and 502 are replaced with dates relative to today, so the
            // reminders always lie in the future.
            db.itemDao().deleteDates(listOf(501L, 502L))
            db.itemDao().insertDates(listOf(501L to 10, 502L to 17).map { (item, days) ->
                cz.jalmevel.cityguide.preparator.Date().apply { dateItem = item; startDate = inDays(days) } })
            activity.open(5)
            val titles = { rows: List<MyDynamicWidget<*>> -> rows.filterIsInstance<cz.jalmevel.cityguide.widget.ListItemWidgetV2>().map { it.titleText } }
            val rows = activity.rows<BlockCleaningFragment> { titles(it).size == 2 }
            assertEquals(listOf("Ulice Budějovická", "Ulice Nádražní"), titles(rows))
            // Clicking a row opens an alert, and its positive button confirms the plan or the
            // cancellation.
            fun confirm(row: MyDynamicWidget<*>) {
                row.click()
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            // The second row, item 502, is planned, which queues its reminders.
            confirm(rows.filterIsInstance<cz.jalmevel.cityguide.widget.ListItemWidgetV2>()[1])
            // The lambda queries again on every call; get blocks on the future for the tagged
            // work.
            val works = { androidx.work.WorkManager.getInstance(context).getWorkInfosByTag("GUID=502").get() }
            idleUntil { works().size == 3 }
            // All three reminders are waiting, none has run.
            assertEquals(3, works().count { it.state == androidx.work.WorkInfo.State.ENQUEUED })

            // eleven days on, the week-before reminder (ten days on at 8:00) has run and posts its notification
            ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.DAYS)
            idleUntil { works().any { it.state == androidx.work.WorkInfo.State.SUCCEEDED } }
            // The shadow NotificationManager lists every posted notification, and exactly one,
            // with the week-before text, is expected.
            val notifications = org.robolectric.Shadows.shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            assertEquals(listOf("Za týden je blokové čištění."), notifications.map { it.extras.getString(android.app.Notification.EXTRA_TEXT) })
            // A planned street is listed first, ahead of the unplanned one.
            val planned = activity.rows<BlockCleaningFragment> { titles(it).firstOrNull() == "Ulice Nádražní" }

            confirm(planned.filterIsInstance<cz.jalmevel.cityguide.widget.ListItemWidgetV2>().first())
            // Confirming the planned row again cancels its reminders; only two are cancelled
            // because the one that already succeeded stays succeeded.
            idleUntil { works().count { it.state == androidx.work.WorkInfo.State.CANCELLED } == 2 }
            assertEquals(2, works().count { it.state == androidx.work.WorkInfo.State.CANCELLED })

            val search = planned.first { it is cz.jalmevel.cityguide.widget.SearchWidget } as cz.jalmevel.cityguide.widget.SearchWidget
            search.onText("xyz")
            // A search with no match leaves no list titles and a single text row.
            assertEquals(1, activity.rows<BlockCleaningFragment> { titles(it).isEmpty() }.texts().size)
            search.onText("Bud")
            val found = activity.rows<BlockCleaningFragment> { titles(it) == listOf("Ulice Budějovická") }
            assertEquals(listOf("Ulice Budějovická"), titles(found))
            // each rebuild drops the spacer and the empty text of the one before: the separator and one spacer stay
            assertEquals(2, found.count { it is SpaceWidget })
            assertTrue(found.texts().isEmpty())
        } finally {
            // Clearing the delegate in finally resets the singleton set by initialize, so later
            // tests can initialise WorkManager again even if this one failed.
            androidx.work.impl.WorkManagerImpl.setDelegate(null)
        }
    }
}
