/*
 * Declares every setting the app reads from the content server, with the defaults that hold until
 * an import or a restore copies values in. c extends it, and c.update copies each var here onto
 * the live instance by reflection, so a new var is picked up without extra code. Marking a var
 * @Json(ignore = true) keeps it out of both the JSON and that copy, so it keeps the value set
 * inside the app.
 */
package cz.jalmevel.cityguide.config

import com.squareup.moshi.Json

/**
 * The app's configuration. The content server sends it with the content (`CityguidePreparatorResponse.config`);
 * `c` holds the values in use, saves them and restores them at start. Fields that the server doesn't send keep
 * their defaults here.
 */
open class Config {
    /** The content server's address that the import downloads from: the setting that points the app at the server. */
    var preparatorUrl: String = ""
    /** Prefix of the relative links in the content. */
    var defaultRootUrl: String = ""
    /** More content sources offered by the settings' debug import. */
    var importDebugUrls: List<String> = emptyList()
    /**
     * Null when no onboarding pages are set, unlike the list fields above that default to empty
     * lists.
     */
    var onBoardingPages: List<Page>? = null
    /**
     * Non-null by default: starts as an empty category map.
     */
    var settingsCategories: SettingsCategories = SettingsCategories()
    var notifications: Notifications? = null

    // dashboard, toolbars, icons
    var bigToolbarOnlyDashboard: Boolean = false
    var toolbarSize: Int = 0
    var toolbarType: Int = 3
    var allowEditDashboard: Boolean = false
    var iconBackgroundIconUrl: String? = null
    var iconBussionessCardBackgroundIconUrl: String? = null
    var iconInset: Int = 0
    var iconBackgroundInset: Int = 0
    var bubbleXPercent: Float = 0.85f
    var bubbleYPercent: Float = 0.15f
    var tileBackgroundIconUrl: String? = null
    var tileBackgroundShadowSize: Int = 0
    /** A drawable resource cut into the tiles' backgrounds; not sent by the server. */
    @Json(ignore = true)
    var tileBackgroundBitmapRes: Int? = null

    // detail
    var shareEnabled: Boolean = true
    var showFavorite: Boolean = true
    var computeStatusBarColorDetail: Boolean = false

    // promo codes: the address to which a code is appended
    var promoUrl: String = ""

    // profile, defects, booking
    var ticketListUrl: String = ""
    /** Where a new defect report is sent. */
    var ticketSendUrl: String = ""
    var bookingDaysUrl: String = ""
    var bookingTermsUrl: String = ""
    var bookingSendUrl: String = ""
    var bookingPhoneRequired: Boolean = false
    var profileShowTypes: List<String>? = null
    /** The logo drawable of the sign-in screen; not sent by the server. */
    @Json(ignore = true)
    var firebaseloginLogo: Int = 0
}
