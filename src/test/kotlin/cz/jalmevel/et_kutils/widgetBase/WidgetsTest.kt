/*
 * Binds each widget type of the library and the city guide app through WidgetHost's list and
 * checks what the bound row shows and does: plain and HTML text, links, images, buttons, pickers
 * and their dialogs, developer toggles and layout weight. The last tests rebind an existing holder
 * to a new widget with rebind(), as a scrolled list reuses a row, and check that nothing from the
 * old widget, or from a load it started, leaks into the new one. Dialogs are read as
 * ShadowDialog's latest dialog, and posted callbacks run only after the main looper is idled.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.URLSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import cz.jalmevel.cityguide.model.MpContact
import cz.jalmevel.cityguide.preparator.BusinessCard
import cz.jalmevel.cityguide.utils.ContainerType
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ContainnerWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.MpBusinessCardWidget
import cz.jalmevel.et_kutils.DebugModeUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.SafeURLSpan
import cz.jalmevel.et_kutils.WidgetHost
import cz.jalmevel.et_kutils.widgetBase.widgets.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class WidgetsTest {
    private val host = WidgetHost()
    /**
     * A getter, so each read takes the shadow of the current application, where started activities
     * queue up.
     */
    private val app get() = shadowOf(host.activity.application)

    @Test
    fun textWidgetShowsPlainOrHtmlTextAndClicks() {
        var clicks = 0
        val html = TextWidget().apply { text = "<b>Open</b> <a href=\"https://example.com\">site</a>"; onClickListener = View.OnClickListener { clicks++ } }
        host.show(TextWidget().apply { text = "1 < 2" }, html)
        // Text without tags is shown as it is, so "1 < 2" keeps its less-than sign.
        assertEquals("1 < 2", host.row(0).findViewById<TextView>(R.id.textView).text.toString())
        val shown = host.row(1).findViewById<TextView>(R.id.textView).text as Spanned
        // Markup is rendered: the tags vanish from the text and the link survives as a URLSpan.
        assertEquals("Open site", shown.toString())
        assertEquals("https://example.com", shown.getSpans(0, shown.length, URLSpan::class.java).single().url)
        // The listener sits on the row's content layout, so clicking that layout counts.
        host.row(1).findViewById<View>(R.id.contentLinearLayout).performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun textWidgetWithChromeTabOpensLinksInCustomTab() {
        val taken = mutableListOf<String>()
        host.show(TextWidgetWithChromeTab().apply { text = "<p>Mail a@b.cz, <a href=\"https://example.com/x\">web</a></p>"; toolbarColor = 0xFF123456.toInt() },
            TextWidgetWithChromeTab().apply { text = "<a href=\"https://example.com/y\">own</a>"; onLinkClick = { url, _ -> taken += url; true } })
        val text = host.row(0).findViewById<TextView>(R.id.textView)
        // Spans are keyed by URL; the plain mail address in the text is expected to become a
        // mailto span alongside the written link.
        val spans = (text.text as Spanned).getSpans(0, text.text.length, SafeURLSpan::class.java).associateBy { it.url }
        spans.getValue("https://example.com/x").onClick(text)
        val tab = app.nextStartedActivity
        assertEquals("https://example.com/x", tab.dataString)
        // The custom-tab session extra shows that the link opened in a custom tab and not through
        // a plain view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        spans.getValue("mailto:a@b.cz").onClick(text)
        assertEquals("mailto:a@b.cz", app.nextStartedActivity.dataString)
        // onLinkClick returning true takes the link, so the handler records the URL and no
        // activity starts.
        val own = host.row(1).findViewById<TextView>(R.id.textView)
        (own.text as Spanned).getSpans(0, own.text.length, SafeURLSpan::class.java).single().onClick(own)
        assertEquals(listOf("https://example.com/y"), taken)
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun textWidgetWithChromeTabKeepsItsStyleInItsFont() {
        host.show(TextWidgetWithChromeTab().apply { text = "Bold"; typeface = Typeface.BOLD; fontRes = R.font.robotomedium })
        // The bold style must survive the font resource being applied over it.
        assertEquals(Typeface.BOLD, host.row(0).findViewById<TextView>(R.id.textView).typeface.style)
    }

    @Test
    fun imageWidgetShowsDrawableOrUrlWithCaption() {
        var clicks = 0
        host.show(ImageWidget().apply { drawableRes = R.drawable.ic_add; text = "Caption"; onClickListener = View.OnClickListener { clicks++ } },
            ImageWidget().apply { url = "https://example.com/a.png" })
        val local = host.row(0)
        assertNotNull(local.findViewById<ImageView>(R.id.photo).drawable)
        assertEquals("Caption", local.findViewById<TextView>(R.id.subtitleTextView).text)
        // With a drawable the picture is there at once, so the progress bar is hidden.
        assertEquals(View.GONE, local.findViewById<View>(R.id.photoProgressBar).visibility)
        local.findViewById<View>(R.id.contentLinearLayout).performClick()
        assertEquals(1, clicks)
        // the placeholder stands while the picture loads
        assertNotNull(host.row(1).findViewById<ImageView>(R.id.photo).drawable)
        // With no text, the caption view is hidden.
        assertEquals(View.GONE, host.row(1).findViewById<View>(R.id.subtitleTextView).visibility)
    }

    @Test
    fun imageWidgetWithButtonClicksOnlyOnTheButton() {
        var clicks = 0
        host.show(ImageWidgetWithButton().apply { drawableRes = R.drawable.placeholder; onClickListener = View.OnClickListener { clicks++ } })
        val row = host.row(0)
        // Neither the photo nor the row carries the listener, so both performClick calls report no
        // click handled; only the floating button counts.
        assertFalse(row.findViewById<ImageView>(R.id.photo).performClick())
        assertFalse(row.performClick())
        row.findViewById<FloatingActionButton>(R.id.floatingActionButton).performClick()
        assertEquals(1, clicks)
        assertNotNull(row.findViewById<FloatingActionButton>(R.id.floatingActionButton).drawable)
    }

    @Test
    fun buttonWidgetClicksWhenEnabledAndDims() {
        var clicks = 0
        val widget = ButtonWidget().apply {
            text = "<b>Go</b>"; drawableLeft = R.drawable.ic_add; setDrawableLeftColor(res = R.color.black)
            onClickListener = View.OnClickListener { clicks++ }
        }
        host.show(widget)
        val button = host.row(0).findViewById<Button>(R.id.button)
        assertEquals("Go", button.text.toString())
        assertNotNull(button.compoundDrawables[0])
        // The listener sits on the button, not on the row.
        assertFalse(host.row(0).hasOnClickListeners())
        button.performClick()
        // Disabling after the click keeps the count at one and dims the button to alpha 0.25.
        widget.buttonEnable(false)
        assertEquals(1, clicks)
        assertFalse(button.isEnabled)
        assertEquals(0.25f, button.alpha)
    }

    @Test
    fun checkBoxWidgetReadsTheBoundCheckbox() {
        val widget = CheckBoxWidget().apply { label = "Agree" }
        // Before binding there is no checkbox to read, and getChecked gives false.
        assertFalse(widget.getChecked())
        host.show(widget)
        val box = host.row(0).findViewById<CheckBox>(R.id.checkBox)
        assertEquals("Agree", box.text)
        box.performClick()
        // getChecked follows the bound checkbox.
        assertTrue(widget.getChecked())
    }

    @Test
    fun dateFromToWidgetPicksDateThenTimeAndFlagsFromAfterTo() {
        val widget = DateFromToWidget()
        host.show(widget)
        val row = host.row(0)
        // The chosen date is three days after today.
        val next = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 3) }
        // The from button opens a date picker, and confirming it opens a time picker, which
        // appears only after the looper is idled.
        row.findViewById<View>(R.id.fromButton).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(14, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
        assertEquals(next.get(Calendar.DAY_OF_YEAR), widget.calFrom.get(Calendar.DAY_OF_YEAR))
        assertEquals(14, widget.calFrom.get(Calendar.HOUR_OF_DAY))
        // Day and month are printed without zero padding, and Calendar's months start at 0, so
        // month index 2 shows as 3.
        val shown = String.format("%d.%d.%d 14:30", next.get(Calendar.DAY_OF_MONTH), next.get(Calendar.MONTH) + 1, next.get(Calendar.YEAR))
        assertEquals(shown, row.findViewById<TextView>(R.id.fromTextInputEditText).text.toString())
        // Both fields show an error once from lies after to.
        assertNotNull(row.findViewById<TextInputLayout>(R.id.fromTextInputLayout).error)
        assertNotNull(row.findViewById<TextInputLayout>(R.id.toTextInputLayout).error)
    }

    @Test
    fun textPickerWidgetReportsSelectionAndHides() {
        val changed = mutableListOf<Int>()
        val selected = mutableListOf<Int>()
        val widget = TextPickerWidget<Int, String>("time").apply {
            title = "Time"; texts = linkedMapOf(1 to "9:00", 2 to "10:00"); onSelected = { selected += it }
            delegate = object : ITextPickerWidgetDelegate<Int> {
                override fun clickedPicker(item: Int) {}
                override fun changed(item: Int) { changed += item }
            }
        }
        host.show(widget)
        // Position 1 is the second entry, key 2, because linkedMapOf keeps insertion order.
        host.row(0).findViewById<Spinner>(R.id.nameSpinner).setSelection(1)
        // The spinner's selection callback is posted, so it runs only after idling.
        ShadowLooper.idleMainLooper()
        assertEquals(2, widget.selectedItem)
        assertEquals(listOf(2), changed)
        assertEquals(2, selected.last())
        widget.hidden = true
        // After updateWidget and a layout pass, the row's visibility follows hidden.
        host.adapter.updateWidget(widget); host.layout()
        assertEquals(View.GONE, host.row(0).visibility)
        widget.hidden = false
        host.adapter.updateWidget(widget); host.layout()
        assertEquals(View.VISIBLE, host.row(0).visibility)
    }

    @Test
    fun devItemWidgetTogglesAndReportsState() {
        val states = mutableListOf<Boolean>()
        val widget = DevItemWidget().apply { title = "Log"; action = { states += it } }
        host.show(widget)
        val toggle = host.row(0).findViewById<ToggleButton>(R.id.toogleButton)
        // The toggle's text is the title followed by the off-state word.
        assertEquals("Log: vypnuto", toggle.text.toString())
        // One click turns the toggle on, passes true to action and leaves getState true.
        toggle.performClick()
        assertEquals(listOf(true), states)
        assertTrue(widget.getState())
    }

    @Test
    fun versionTextWidgetShowsVersionAndSixthNeutralTapTogglesDebugMode() {
        var refreshed = 0
        host.show(VersionTextWidget().apply {
            versionName = "2.1"; versionCode = 21; server = "local"
            iVersionTextWidget = object : IVersionTextWidget { override fun refreshActionBarDebugColor() { refreshed++ } }
        })
        assertEquals("Verze: 2.1", host.row(0).findViewById<TextView>(R.id.textView).text.toString())
        // Clicking the row opens an alert dialog whose message includes the server value.
        host.row(0).findViewById<View>(R.id.contentLinearLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.toString().contains("server: local"))
        val neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        // Five neutral taps leave debug mode off; the sixth turns it on and asks the callback once
        // to refresh the action bar's color.
        repeat(5) { neutral.performClick() }
        assertFalse(DebugModeUtils.getDebugMode(host.activity))
        neutral.performClick()
        assertTrue(DebugModeUtils.getDebugMode(host.activity))
        assertEquals(1, refreshed)
    }


    @Test
    fun weightedRowFillsTheFreeHeight() {
        host.show(TextWidget().apply { text = "top" }, TextWidget().apply { text = "fill"; weight = 1 })
        host.layout()
        // The weighted row takes the list's height minus the other row's: a 1000-pixel list with a
        // 100-pixel top row leaves 900 for the weighted row.
        assertEquals(host.recycler.height - host.row(0).height, host.row(1).height)
    }

    /** Binds the shown row at [position] to [widget] at once, as the list does with a recycled row. */
    private fun rebind(position: Int, widget: MyDynamicWidget<*>) {
        // The model is changed in place and no change is announced, so only the direct bind below
        // updates the row.
        host.adapter.model[position] = widget
        // The holder must be laid out; the cast fails for a position that has none.
        host.adapter.onBindViewHolder(host.recycler.findViewHolderForAdapterPosition(position) as MyDynamicWidget.DynamicViewHolder, position)
    }

    @Test
    fun aRecycledRowShowsItsNewWidgetOnly() {
        val states = mutableListOf<Boolean>()
        // Starts on and with an action that records calls; rebinding its row to another widget
        // must leave both untouched.
        val dev = DevItemWidget().apply { title = "Log"; isOn = true; action = { states += it } }
        host.show(dev, ListItemWidgetV2(1).apply { titleText = "a"; hideLeftIcon = true },
            BusinessCardWidget().apply { businessCard = BusinessCard(name = "Anna Bílá") })
        val card = host.row(2)
        // Reads the card's initials, or an empty string when they are hidden, and the text of the
        // first line in its items list.
        fun shown() = listOf(card.findViewById<TextView>(R.id.inicialsTextView).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" },
            card.findViewById<LinearLayout>(R.id.itemsLinearLayout).getChildAt(0).findViewById<TextView>(R.id.textView).text.toString())
        rebind(0, DevItemWidget().apply { title = "Push" })
        rebind(1, ListItemWidgetV2(2).apply { titleText = "b" })
        rebind(2, BusinessCardWidget().apply { businessCard = BusinessCard(name = "Jan Novák", text = "<b>Vedoucí</b> odboru", image = "placeholder://1"); expanded = true })
        // seen is captured before the next rebind because shown() reads the live views.
        val seen = listOf(dev.isOn, states, host.row(1).findViewById<View>(R.id.imageThumb).visibility, shown())
        rebind(2, MpBusinessCardWidget().apply { businessCard = MpContact(name = "Eva Malá", description = "<i>Prodej</i> kol", thumbnailUrl = "placeholder://2"); expanded = true })
        // Expected: the old developer widget still on and never called, the thumbnail visible
        // again even though the old item hid its left icon, and each card showing its own initials
        // and its text with the tags removed.
        assertEquals(listOf(true, emptyList<Boolean>(), View.VISIBLE, listOf("JN", "Vedoucí odboru"), listOf("EM", "Prodej kol")), seen + listOf(shown()))
    }

    @Test
    fun aLoadStillRunningForARecycledRowLeavesItsNewPicture() {
        // An android.resource address of a real drawable, so its load can finish and deliver a
        // picture.
        val picture = "android.resource://${host.activity.packageName}/${R.drawable.placeholder}"
        host.show(ImageWidget().apply { drawableRes = R.drawable.ic_add }, ListItemWidgetV2(1).apply { thumbnailUrl = "placeholder://1" })
        rebind(0, ImageWidget().apply { url = picture })
        // Each row is bound to the loading address and then at once to something else, leaving the
        // first load running.
        rebind(0, ImageWidget().apply { drawableRes = R.drawable.ic_add })
        rebind(1, ListItemWidgetV2(2).apply { thumbnailUrl = picture })
        rebind(1, ListItemWidgetV2(3).apply { thumbnailUrl = "placeholder://1" })
        val views = listOf(host.row(0).findViewById<ImageView>(R.id.photo), host.row(1).findViewById<ImageView>(R.id.imageThumb))
        val shown = views.map { it.drawable }
        // About a second of idling and sleeping gives those loads time to finish; the drawables
        // must still be the ones bound last.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals(shown, views.map { it.drawable })
    }

    @Test
    fun containerWidgetMakesItsTabsInAThemedList() {
        // The list is built by hand with a context wrapped in AppTheme instead of using the host's
        // adapter, so the container's tab layout inflates under that theme.
        val themed = ContextThemeWrapper(host.activity, R.style.AppTheme)
        val list = RecyclerView(themed).apply {
            layoutManager = LinearLayoutManager(themed)
            adapter = MyDynamicWidgetRecyclerAdapter(themed, MyMapperContext()).apply {
                updateData(MyDynamicWidgetListModel().apply { add(ContainnerWidget().apply { containerTypes = arrayListOf(ContainerType("Trasa", "Popis", Color.WHITE, Color.BLACK)) }) })
            }
        }
        host.activity.setContentView(list)
        host.layout()
        // Tab 0 shows a custom view whose title comes from the first ContainerType.
        val tab = list.getChildAt(0).findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!
        assertEquals("Trasa", tab.customView!!.findViewById<TextView>(R.id.titleTextView).text)
    }
}
