package cz.jalmevel.cityguide

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.showOkDialog
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // region issue 4 (start: restore c, import, InitAppCallback)
        c.restore()
        if (savedInstanceState == null) {
            dbImpoted = true
            CityguidePreparatorRepository().import(this,
                onFinished = InitAppCallback(this, intentGuid(), intentItemType(), intentUrl()),
                errorHandler = { Timber.w(it, "Content import failed") })
        }
        // endregion
    }

    // region issue 4
    /** True while the start's import runs (InitAppCallback clears it). */
    var dbImpoted: Boolean = false

    /** The deep link's item or section guid: the extra `guid` (a number or its text). */
    private fun intentGuid(): Long? = intent?.extras?.get(EXTRA_GUID)?.toString()?.toLongOrNull()

    /** The deep link's item type: the extra `itemType` (7: a defect). */
    private fun intentItemType(): Int? = intent?.extras?.get(EXTRA_ITEM_TYPE)?.toString()?.toIntOrNull()

    /** The deep link's url: the intent's data, or the extra `url`. */
    private fun intentUrl(): String? = intent?.dataString ?: intent?.getStringExtra(EXTRA_URL)

    /** Reports a failed import (a code or a message) in a dialog; the app goes on with the content it has. */
    fun handleXmlError(code: Int?, message: String?) {
        if (code == null && message.isNullOrBlank()) return
        if (!isFinishing) showOkDialog(getString(R.string.xml_error_INT_ARG, code), message.orEmpty())
    }

    /** The onboarding, shown once. */
    fun initTutorial() {
        CityguidePrefs.tutorialShown = true
        navigator.navigateToTutorial()
    }

    /** A defect's notification: the defects section, which lists the user's defects. */
    fun navigateToDefect(guid: Long) {
        db.sectionDao().loadAllBriefs().observeOnce(Observer { sections ->
            sections?.firstOrNull { it.url?.startsWith(DEFECTS_SECTION_URL) == true }?.let { navigator.navigateToSection(it) }
        })
    }

    /** Asks for the location permission that geofencing notifications need (issue 13: LocationPermissionRequest). */
    fun requestLocationPermissionForGeofencing() {
    }

    /** Opens a promo code's item (issue 13). */
    fun handlePromo() {
    }

    companion object {
        const val EXTRA_GUID = "guid"
        const val EXTRA_ITEM_TYPE = "itemType"
        const val EXTRA_URL = "url"
        const val DEFECTS_SECTION_URL = "cityguide://defects"
    }
    // endregion
    // region issue 5

    // endregion
    // region issue 6

    // endregion
    // region issue 7

    // endregion
    // region issue 8

    // endregion
    // region issue 9

    // endregion
    // region issue 10

    // endregion
    // region issue 11

    // endregion
    // region issue 12

    // endregion
    // region issue 13

    // endregion
}
