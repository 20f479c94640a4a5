/*
 * Hosts every screen in one fragment container, with the toolbar and bottom navigation around it,
 * and routes navigation through its NavigationController. A fresh start runs the content import,
 * whose InitAppCallback gets the guid, item type and url of a deep link read from the intent; from
 * onPostCreate the view model's sections drive the bottom navigation through
 * BottomNavigationObserver. Screens call back here to restyle or hide the toolbar, status bar and
 * bottom navigation and to open details, sections, defects or promo items; permission answers
 * reach EasyPermissions through onRequestPermissionsResult.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.cityguide.fragment.LoggerFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DefectUtils
import cz.jalmevel.cityguide.utils.FragmentAreaPicker
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.showOkDialog
import timber.log.Timber
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.GeofencingUtils
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        c.restore()
        // Only a fresh start imports; when the activity is recreated from saved state, the
        // fragment manager restores the screens it had.
        if (savedInstanceState == null) {
            dbImporting = true
            // InitAppCallback receives the deep-link values read from the intent at this moment; a
            // failed import is only logged here.
            CityguidePreparatorRepository().import(this,
                onFinished = InitAppCallback(this, intentGuid(), intentItemType(), intentUrl()),
                errorHandler = { Timber.w(it, "Content import failed") })
        }
    }

    /** True while the start's import runs (InitAppCallback clears it). */
    var dbImporting: Boolean = false

    /** The deep link's item or section guid: the extra `guid` (a number or its text). */
    private fun intentGuid(): Long? = intent?.extras?.get(EXTRA_GUID)?.toString()?.toLongOrNull()

    /** The deep link's item type: the extra `itemType` (7: a defect). */
    private fun intentItemType(): Int? = intent?.extras?.get(EXTRA_ITEM_TYPE)?.toString()?.toIntOrNull()

    /** The deep link's url: the intent's data, or the extra `url`. */
    private fun intentUrl(): String? = intent?.dataString ?: intent?.getStringExtra(EXTRA_URL)

    /** Reports a failed import (a code or a message) in a dialog; the app goes on with the content it has. */
    fun handleXmlError(code: Int?, message: String?) {
        if (code == null && message.isNullOrBlank()) return
        // The dialog is skipped while the activity is finishing, since its window may already be
        // going away.
        if (!isFinishing) showOkDialog(getString(R.string.xml_error_INT_ARG, code), message.orEmpty())
    }

    /** The onboarding, shown once. */
    fun initTutorial() {
        // The flag is set before navigating, so the tutorial counts as shown even if the user
        // leaves it at once.
        CityguidePrefs.tutorialShown = true
        navigator.navigateToTutorial()
    }

    /** Asks for the location permission that geofencing notifications need. */
    fun requestLocationPermissionForGeofencing() {
        LocationPermissionRequest(this).perform()
    }

    /** Opens the item of the promo code that the intent holds (extra [EXTRA_PROMO]): its content is imported first. */
    fun handlePromo() {
        val code = intent?.getStringExtra(EXTRA_PROMO)
        // Returns early, keeping the extra, when there is no code or c.promoUrl is blank.
        if (code.isNullOrBlank() || c.promoUrl.isBlank()) return
        // The extra is removed before the request so that a later call with the same intent
        // doesn't send the code again.
        intent?.removeExtra(EXTRA_PROMO)
        // The code is URL-encoded before being appended; the response goes to
        // PromoResponseObserver, bound to this activity's lifecycle.
        CityguideClient.instance.import(c.promoUrl + Uri.encode(code)).observe(this, PromoResponseObserver(this))
    }

    companion object {
        const val EXTRA_GUID = "guid"
        const val EXTRA_ITEM_TYPE = "itemType"
        const val EXTRA_URL = "url"
        const val EXTRA_PROMO = "promo"
        const val DEFECTS_SECTION_URL = "cityguide://defects"
    }

    /**
     * NavigationController reads the fragment manager through a getter on each call, so it can be
     * created while the activity itself is still being constructed.
     */
    val navigator = NavigationController(this)

    /** The screens of the bottom navigation's tabs, in the order of its items. */
    val fragments: MutableList<Fragment> = mutableListOf()

    /** The top inset of the display cutout (0 without one). */
    val cutoutInset: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            /**
             * rootWindowInsets is null until the decor view is attached, so an early read gives 0.
             */
            window.decorView.rootWindowInsets?.displayCutout?.safeInsetTop ?: 0
        else 0

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The view model outlives a configuration change, so a recreated activity observes the
        // same sections without a new query.
        ViewModelProvider(this).get(CityguideViewModel::class.java).sectionsBottomNavigation
            .observe(this, BottomNavigationObserver(this))
    }

    fun initDashboard() {
        navigator.navigateToDashboard()
    }

    fun navigateToSection(brief: SectionBrief) {
        navigator.navigateToSection(brief)
    }

    /** An item by its guid, or an app link. */
    fun navigateToDetail(guid: Long? = null, url: String? = null) {
        // A guid takes precedence over a url; a url that SchemeHandler handles as a special link
        // isn't looked up as an item's web address, and with neither argument nothing opens.
        if (guid != null) navigator.navigateToDetail(itemGuid = guid)
        else if (url != null && !SchemeHandler.handleSpecials(SchemeHandler.parseUrl(url), navigator)) navigator.navigateToDetailByUrl(url)
    }

    /** A tab's icon: the section's icon in the selected and the unselected colour. */
    fun stateListTab(iconUrl: String?): Drawable = StateListDrawable().apply {
        // The checked state must come first: StateListDrawable uses the first matching entry, and
        // the empty state set matches every state.
        addState(intArrayOf(android.R.attr.state_checked), Icon(iconUrl, getColor(R.color.navigationBarSelected)).drawable)
        addState(intArrayOf(), Icon(iconUrl, getColor(R.color.navigationBarNonSelected)).drawable)
    }

    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)

    /** The regular toolbar in this colour (0: the app's colour), with this title and the back arrow if [back]. */
    fun showToolbar(color: Int, title: String, back: Boolean) {
        findViewById<ImageView>(R.id.bigToolbarImage).visibility = View.GONE
        // Restores the theme's action bar height, which showBigToolbar may have changed.
        toolbar.layoutParams = toolbar.layoutParams.apply { height = toolbarHeight() }
        toolbar.setBackgroundColor(if (color == 0) getColor(R.color.colorPrimary) else color)
        supportActionBar?.apply {
            show()
            this.title = title
            setDisplayHomeAsUpEnabled(back)
        }
    }

    fun showToolbar(titleString: String, showBackArrow: Boolean) = showToolbar(0, titleString, showBackArrow)

    fun hideToolbar() {
        supportActionBar?.hide()
    }

    /** The big toolbar: [height] dp high, over the picture [bitmapRes] (none: the app's colour). */
    fun showBigToolbar(title: String, animateToBig: Boolean, height: Int, bitmapRes: Int?, showHomeButton: Boolean) {
        val image = findViewById<ImageView>(R.id.bigToolbarImage)
        if (bitmapRes != null) {
            image.setImageResource(bitmapRes)
            image.visibility = View.VISIBLE
            // Transparent so the picture behind the toolbar shows through.
            toolbar.setBackgroundColor(Color.TRANSPARENT)
        } else {
            image.visibility = View.GONE
            toolbar.setBackgroundColor(getColor(R.color.colorPrimary))
        }
        // Converts dp to pixels: 200 dp at density 2.0 gives 400 px.
        val bigHeight = (height * resources.displayMetrics.density).toInt()
        if (animateToBig) {
            // Animates from the current height; each frame reassigns layoutParams, which requests
            // a new layout.
            ValueAnimator.ofInt(toolbar.height, bigHeight).apply {
                addUpdateListener { toolbar.layoutParams = toolbar.layoutParams.apply { this.height = it.animatedValue as Int } }
            }.start()
        } else {
            toolbar.layoutParams = toolbar.layoutParams.apply { this.height = bigHeight }
        }
        supportActionBar?.apply {
            show()
            this.title = title
            // The big toolbar never shows the up arrow; only the home icon can be turned on.
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowHomeEnabled(showHomeButton)
        }
    }

    private fun toolbarHeight(): Int {
        val value = TypedValue()
        // actionBarSize is a dimension attribute of the theme; complexToDimensionPixelSize turns
        // it into pixels for this display.
        theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)
        return TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
    }

    fun hideStatusBar(hide: Boolean) {
        // Adding FLAG_FULLSCREEN hides the status bar for this window; clearing it shows the bar
        // again.
        if (hide) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun handleBottomNavigation(show: Boolean) {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The back key goes to the screen unless it handles it itself. */
    override fun onBackPressed() {
        val screen = supportFragmentManager.findFragmentById(R.id.container) as? BaseFragment
        // A screen returns false when it consumed the key; true, or a container holding no
        // BaseFragment, lets the activity pop the back stack or finish.
        if (screen?.onBackPressed() != false) super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like the back key, including a screen's own
        // handling of it.
        onBackPressed()
        return true
    }

    init {
        // Registered in the initializer so the observer exists before onCreate; ON_CREATE is
        // dispatched after onCreate returns, so the action bar is set up by then.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_CREATE) handleDebugView()
        })
    }

    /** Marks the toolbar in the developer mode, and keeps the log for the logger screen while it is on. */
    fun handleDebugView() {
        val debug = DevPrefs.isDevOrDebug
        supportActionBar?.subtitle = if (debug) getString(R.string.debug) else null
        val tree = LoggerFragment.Tree
        // The membership checks keep the tree from being planted twice and keep uproot, which
        // throws for a tree that isn't planted, from running when it is absent.
        if (debug && tree !in Timber.forest()) Timber.plant(tree)
        if (!debug && tree in Timber.forest()) Timber.uproot(tree)
    }

    /** Beacon scanning is on: it needs the location permission. */
    fun onBluetoothEnabled() {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        // Asks only when the permission is missing; the answer comes back through
        // onRequestPermissionsResult to EasyPermissions.
        if (!EasyPermissions.hasPermissions(this, permission)) {
            EasyPermissions.requestPermissions(this, getString(R.string.beacon_location_rationale), REQUEST_BEACON_LOCATION, permission)
        }
    }

    /** Beacon notifications: the location permission, then the areas to be notified of. */
    fun requestPermissionAndShowMapWithAreaPicker() {
        onBluetoothEnabled()
        // The area picker opens in the same call, before any permission answer; its result
        // callback is empty.
        FragmentAreaPicker.open(this) {}
    }

    /**
     * Request code of the beacon location request; it differs from the 1006 that planGeofencing
     * answers to, so a granted beacon request doesn't run planGeofencing.
     */
    private val REQUEST_BEACON_LOCATION = 1009

    /**
     * A defect's notification (item type 7): the defects section, which lists the user's defects, and over it the
     * defect as the server lists it now (as stored when the server doesn't answer).
     */
    fun navigateToDefect(guid: Long) {
        // The section briefs are read once; the first one whose url starts with the defects url
        // opens underneath, and the defect opens over it.
        db.sectionDao().loadAllBriefs().observeOnce(Observer { sections ->
            sections?.firstOrNull { it.url?.startsWith(DEFECTS_SECTION_URL) == true }?.let { navigator.navigateToSection(it) }
            val userId = OneSignal.getDeviceState()?.userId ?: ""
            // The server's current list replaces the saved defects; a response that isn't a
            // success or carries no entities loads the saved list instead.
            CityguideClient.instance.import(c.ticketListUrl + "?userId=$userId")
                .observeOnce(Observer { response ->
                    (response as? ApiSuccessResponse)?.body?.entities
                        ?.let { DefectUtils.saveDefects(it) }
                        ?: DefectUtils.loadDefects()
                    // A guid absent from the list leaves only the defects section open.
                    DefectUtils.defects.firstOrNull { it.guid == guid }
                        ?.let { navigator.navigateToDefect(it) }
                })
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions then calls the @AfterPermissionGranted method whose code matches a
        // granted request, which is how planGeofencing runs for 1006.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /** The location permission of [LocationPermissionRequest] (request 1006) was granted; from API 30 background location is asked for next. */
    @AfterPermissionGranted(1006)
    fun planGeofencing() {
        GeofencingUtils.planGeofencingNotification()
        requestLocationPermissionForGeofencing()
    }
}
