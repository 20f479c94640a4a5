/*
 * Runs the profile screens and the MPLA card, price-list and payment flows against two stub
 * servers, one for content and one for MPLA. Both are started per test instance and stopped in
 * stop. start points the app at both before building the activity and waits out the import until
 * the dashboard is added. Helpers find views by text or hint in the container's fragment and click
 * the nearest ancestor that has a listener. registerCard posts the card form to the stub as a
 * browser would and returns the redirect target. Tests then check the state kept in FirebaseAuth,
 * FirebaseAuthUtils and CityguidePrefs, as well as the stub's own records.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.firebase.ui.auth.SignInActivity
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.ContentServer
import stubs.server.MplaStubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/** Profile and sign-in, MPLA card pairing, price list, payment and its overview, against the MPLA stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ProfileMplaTest {
    private val content = ContentServer().start()
    private val mpla = MplaStubServer().start()
    private lateinit var activity: MainActivity

    /** The app's start on the stub content (whose configuration shows every profile field), up to the dashboard. */
    @Before
    fun start() {
        c.preparatorUrl = content.contentUrl
        c.save()
        CityguidePrefs.tutorialShown = true
        // Set before the activity is built, so every MPLA request goes to the stub.
        MPLARepository.baseUrl = mpla.url
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both conditions must hold: the import must have finished and the dashboard must be
        // shown.
        idle { !activity.dbImporting && activity.navigator.isDashboardAdded() }
    }

    @After
    fun stop() {
        content.stop()
        mpla.stop()
    }

    /** Runs the main looper until [done] (the server answers on other threads): at least about 0.2 s, at most about two. */
    private fun idle(done: () -> Boolean = { true }) {
        // Checking starts only after eleven rounds, so even the default done of true idles about
        // 0.2 s. After 100 rounds, about two seconds, the loop returns silently and leaves any
        // failure to the test's assertions.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (i > 10 && done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Throws if the container holds no fragment.
     */
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.container)!!
    private fun views(root: View = screen.requireView()): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Climbs from the TextView with exactly that text to the first ancestor that has a click
     * listener, often its row, and clicks it, then idles. The text must match exactly, trailing
     * spaces included.
     */
    private fun click(text: String, root: View = screen.requireView()) {
        var view: View? = views(root).filterIsInstance<TextView>().first { it.text.toString() == text }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        idle()
    }
    /**
     * Matches the hint exactly and fails if no layout has it.
     */
    private fun field(hint: String) = views().filterIsInstance<TextInputLayout>().first { it.hint == hint }.editText!!
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogText() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun signIn() = FirebaseAuth.getInstance().signInWithEmail("jana@example.cz")
    /**
     * The first card the stub holds, as the app's card type; registerCard must have run before.
     */
    private fun pairedCard() = mpla.cards.values.first().let { MplaCard(it.id, it.pan) }

    /**
     * Redirects are not followed, so the Location header of the stub's redirect is returned. The
     * slash in the expiry is percent-encoded, so "12/40" is sent as "12%2F40", and the spaces of
     * the card number are sent as "+".
     */
    private fun registerCard(expiry: String = "12/40"): String =
        (URL(mpla.url + "register").openConnection() as HttpURLConnection).run {
            instanceFollowRedirects = false
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write("email=jana%40example.cz&pan=4111+1111+1111+1111&expiry=${expiry.replace("/", "%2F")}".toByteArray()) }
            getHeaderField("Location")
        }

    @Test
    fun signInShowsTheProfileSavesItAndSignOutClearsIt() {
        activity.navigator.navigateToProfileNotVerified()
        idle()
        click("Přihlásit se")
        val started = shadowOf(activity).nextStartedActivityForResult
        // The started sign-in activity is built from the recorded intent, and its result code and
        // intent are delivered back to the main activity.
        val signInScreen = Robolectric.buildActivity(SignInActivity::class.java, started.intent).setup().get()
        signInScreen.emailEditText.setText("jana@example.cz")
        signInScreen.signInButton.performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(signInScreen).resultCode, shadowOf(signInScreen).resultIntent)
        idle()
        assertEquals("Přihlášení proběhlo úspěšně", ShadowToast.getTextOfLatestToast())
        assertTrue(texts().contains("jana@example.cz"))

        field("Vaše jméno").setText("Jana Nováková")
        // Selection 0 is saved as "female" and shown as "Žena".
        views().filterIsInstance<Spinner>().single().setSelection(0)
        field("Datum narození").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, Calendar.MAY, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        click("Uložit")
        assertEquals("Úspěšně uloženo", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Jana Nováková", "female", "05.5.1990"), listOf(FirebaseAuthUtils.getName(), FirebaseAuthUtils.getGender(), FirebaseAuthUtils.getBirth()))
        activity.navigator.navigateToProfileNotVerified()
        idle()
        assertTrue(texts().containsAll(listOf("Jana Nováková", "Žena", "05.5.1990")))

        // A card is set before signing out, to show that signing out clears it too.
        CityguidePrefs.mplaCard = MplaCard("c1", "4111111111111111")
        click("Odhlásit se")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(CityguidePrefs.mplaCard)
        assertTrue(texts().contains("Přihlásit se"))
    }

    @Test
    fun pairingACardThroughTheWebDialogShowsItsMaskedNumberAndRemovingClearsIt() {
        signIn()
        activity.navigator.navigateToProfileNotVerified()
        idle()
        click("Spárovat MPLA kartu")
        // The negative button leads to the web form dialog, while the positive one, used in the
        // last test, sends a verification email.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val picker = screen.childFragmentManager.findFragmentByTag("dialog_mpla_card_picker") as DialogFragment
        val webView = picker.dialog!!.findViewById<WebView>(R.id.webView)
        // Waits until the WebView has loaded a URL, then fetches that page directly to check it
        // contains the card-number field.
        idle { shadowOf(webView).lastLoadedUrl != null }
        assertTrue(URL(shadowOf(webView).lastLoadedUrl).readText().contains("name=\"pan\""))
        // A back press must leave the picker open.
        picker.dialog!!.onBackPressed()
        assertTrue("a back press leaves the picker open", picker.dialog!!.isShowing)
        val returnLink = registerCard()
        // The return link reaches the WebView's client as a main-frame redirect, as the page's
        // redirect after registration would.
        webView.webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(returnLink)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        idle { CityguidePrefs.mplaCard != null }
        assertEquals("4111111111111111", CityguidePrefs.mplaCard?.pan)
        // Only the last four digits are shown, in groups like the card number.
        assertEquals("**** **** **** 1111", dialogText())
        assertTrue(texts().contains("**** **** **** 1111"))

        // The button's text ends with a space, and click needs an exact match.
        click("Odebrat MPLA kartu ")
        assertNull(CityguidePrefs.mplaCard)
        assertTrue(texts().contains("Spárovat MPLA kartu"))
    }

    /** Opens the price list of a zone with a paired card and sets the plate through the RZ dialog. */
    private fun priceList(plate: String) {
        signIn()
        registerCard()
        // The card is stored in prefs directly, so the price list opens as for a paired account.
        CityguidePrefs.mplaCard = pairedCard()
        activity.navigator.navigate(MplaPriceListFragment.newInstance("ZONA-B", "Parkoviště U Soudu"))
        idle()
        click("Zadejte RZ")
        // The plate dialog holds a single EditText.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(plate)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun settingThePlateListsOffersAndPayingOpensTheOverviewThatRefreshes() {
        priceList("1ab 2345")
        // Waits for the last offer, so the whole price list has arrived.
        idle { texts().contains("80 CZK") }
        assertTrue(texts().containsAll(listOf("1ab 2345", "20 CZK", "40 CZK", "60 CZK", "80 CZK")))
        click("40 CZK")
        // The confirmation shows the masked card and ends with the chosen price.
        assertTrue(dialogText().contains("**** **** **** 1111") && dialogText().endsWith("Cena: 40 CZK"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle { screen is MplaDetailFragment }
        assertTrue(texts().containsAll(listOf("40 CZK", "Platba čeká na dokončení")))
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, as a pull-to-refresh would.
        views().filterIsInstance<SwipeRefreshLayout>().single().let { layout ->
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        idle { texts().contains("Zaplaceno") }
        assertTrue(texts().contains("Zaplaceno"))
        // The stub holds exactly one payment, now marked paid.
        assertEquals("paid", mpla.payments.values.single().status)
    }

    @Test
    fun aServerErrorIsShownInADialog() {
        // The plate "X" is refused by the stub, and its message is shown in a dialog.
        priceList("X")
        idle { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().findViewById<TextView>(android.R.id.message)?.text == "Neplatná RZ vozidla" }
        assertEquals("Neplatná RZ vozidla", dialogText())
    }

    @Test
    fun aVerifiedAccountPairsItsCardThroughTheReturnLinkOfTheEmail() {
        signIn()
        registerCard()
        activity.navigator.navigateToProfileNotVerified()
        idle()
        click("Spárovat MPLA kartu")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the stub has recorded the verification mail.
        idle { mpla.verificationMails.isNotEmpty() }
        assertTrue(dialogText().startsWith("Na Váš email byl zaslán ověřovací odkaz"))
        // A new activity opens the mailed link as an ACTION_VIEW intent, as tapping it would; the
        // reference is replaced so that the helpers read the new activity.
        activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(mpla.verificationMails.getValue("jana@example.cz")))).setup().get()
        idle { CityguidePrefs.mplaCard != null && screen is ProfileFragmentEmailNotVerified }
        assertEquals("**** **** **** 1111", dialogText())
        assertTrue(texts().contains("**** **** **** 1111"))
    }

    @Test
    fun mplaPaymentOnADetailLeadsToTheProfileWithoutACardAndToThePriceListWithOne() {
        // The stub content's item 801 offers an MPLA payment.
        activity.navigator.navigateToDetail(itemGuid = 801)
        idle { texts().contains("MPLA platba") }
        click("MPLA platba")
        // With no card paired, the payment leads to the profile.
        idle { screen is ProfileFragmentEmailNotVerified }
        assertTrue(screen is ProfileFragmentEmailNotVerified)
        // With a card in prefs, the same button opens the price list.
        CityguidePrefs.mplaCard = MplaCard("c1", "4111111111111111")
        activity.navigator.navigateToDetail(itemGuid = 801)
        idle { texts().contains("MPLA platba") }
        click("MPLA platba")
        idle { screen is MplaPriceListFragment }
        assertTrue(screen is MplaPriceListFragment)
    }
}
