/*
 * Runs as a single test with native graphics and a fixed phone-sized screen, so the window draws
 * into a real bitmap. Every server address has to be set before buildActivity, because the
 * activity starts its import during setup. The wait then polls dbImporting, and printTexts walks
 * the view tree depth-first, so the printed texts follow the layout's order.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.cityguide.repository.MPItemsRepository
import org.junit.Test
import stubs.server.marketplace.MarketplaceStubServer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.ContentServer
import stubs.server.MplaStubServer
import java.io.File

/**
 * The app's start, run by the README's start command: starts the stub content and MPLA servers (stubs/server) on this
 * machine and points the app's addresses (`c.preparatorUrl`, `MPLARepository.baseUrl`) at them, launches MainActivity
 * (with the intent URI of -Dapp.uri, if any), lets the main looper run, prints the texts on the screen and writes a screenshot to -Dapp.screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        val server = ContentServer().start()
        c.preparatorUrl = server.contentUrl
        c.save()
        val mpla = MplaStubServer().start()
        MPLARepository.baseUrl = mpla.url
        // The rating client shares the content server's base address, so that server answers
        // rating calls as well.
        cz.jalmevel.cityguide.utils.RatingClient.baseUrl = server.baseUrl
        val marketplace = MarketplaceStubServer().start()
        MPItemsRepository.baseUrl = marketplace.url
        val uri = System.getProperty("app.uri")
        // Without -Dapp.uri a plain MAIN intent is used; otherwise the property is parsed as an
        // intent URI with flags 0.
        val intent = if (uri.isNullOrEmpty()) Intent(Intent.ACTION_MAIN) else Intent.parseUri(uri, 0)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The start's import runs until InitAppCallback is done; then the screens settle
        repeat(200) { if (controller.get().dbImporting) { ShadowLooper.idleMainLooper(); Thread.sleep(100) } }
        // A further 2 s of draining lets the screens opened after the import lay out before they
        // are read and drawn.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
        val root = controller.get().window.decorView
        println("== Screen texts")
        printTexts(root)
        // The bitmap takes the decor view's laid-out size, which the config qualifiers fix at 411
        // x 891 dp at xxhdpi, that is 1233 x 2673 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The default path is relative to the working directory.
        val file = File(System.getProperty("app.screenshot") ?: "target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${file.absolutePath}")
        server.stop()
        mpla.stop()
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree; the non-blank text of
     * each TextView, buttons included, is printed in tree order, one per line.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
