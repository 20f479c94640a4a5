/*
 * Maps section urls and app links to screens. sectionScreens, filled once by the initializer, keys
 * each section kind by its url without the query and builds the fragment from the section's brief;
 * NavigationController.navigateToSection asks getSectionFragment for it. handleSpecials decides
 * whether a link belongs to the app and, if so, opens the item, the section or the kind's screen,
 * loading a brief from the database first where needed.
 */
package cz.jalmevel.cityguide

import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.AdvancedSurveyFragment
import cz.jalmevel.cityguide.fragment.BlockCleaningFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.MpItemsFragment
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.SectionListFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.observeOnce

/**
 * The app's own links and the screen of each kind of section. A section's kind is its url (`cityguide://events`, …);
 * a section whose url names no kind opens the not-implemented screen.
 */
object SchemeHandler {

    /** The app's own link schemes. */
    val APP_SCHEMES = setOf("cityguide", "piseckem")

    /** The kinds of section, by url without query, and their screens. */
    val sectionScreens = HashMap<String, (SectionBrief) -> Fragment?>()

    fun getSectionFragment(brief: SectionBrief): Fragment? {
        val kind = brief.url?.substringBefore('?').orEmpty()
        return sectionScreens[kind]?.invoke(brief)
    }

    fun parseUrl(url: String): Uri = Uri.parse(url.trim())

    /**
     * Opens the app's own links: `…://detail/<guid>` (or `item`) opens an item,, `…://section/<guid>` a section, and the url of a
     * section kind (`cityguide://settings`) that section (or the kind's screen when no section has the url). Returns
     * false for any other link.
     */
    fun handleSpecials(url: Uri, navigator: NavigationController): Boolean {
        // the MPLA return link (…page.link/?link=<url with handleid>) pairs that card in the profile
        if (url.toString().contains("page.link")) url.getQueryParameter("link")?.let { Uri.parse(it).getQueryParameter("handleid") }?.let {
            // The handleid comes from the url in the link parameter; it is stored for the profile
            // screen, which is opened to load the new MPLA card.
            CityguidePrefs.mplaHandleId = it
            navigator.navigate(ProfileFragmentEmailNotVerified.newInstanceShouldLoadNewMplaCard())
            return true
        }
        if (url.scheme?.lowercase() !in APP_SCHEMES) return false
        val guid = url.lastPathSegment?.toLongOrNull()
        when (url.host?.lowercase()) {
            "detail", "item" -> {
                navigator.navigateToDetail(itemGuid = guid ?: return false)
            }
            "section" -> {
                // The brief is loaded first because navigateToSection needs it; an unknown guid
                // opens nothing but still counts as handled.
                db.sectionDao().loadBriefByGuid(guid ?: return false).observeOnce(Observer { brief ->
                    brief?.let { navigator.navigateToSection(it) }
                })
            }
            else -> {
                val link = url.toString()
                val kind = link.substringBefore('?')
                // Links of the app's schemes that name no registered kind return false, and
                // MainActivity then looks them up as an item's url.
                if (kind !in sectionScreens) return false
                // The full link, query included, has to match a section's url; when none does, a
                // brief holding only that url is built so the kind's screen still opens.
                db.sectionDao().loadBriefByUrl(link).observeOnce(Observer { brief ->
                    navigator.navigateToSection(brief ?: SectionBrief().apply { this.url = link })
                })
            }
        }
        return true
    }

    init {
        // the booking and parking sections list their items, whose detail books or pays
        listOf("list", "booking", "parking").forEach { sectionScreens["cityguide://$it"] = { brief -> SectionListFragment.newInstance(brief) } }
        // A map section; `cityguide://map?parking=URL` also shows the parking data of URL
        sectionScreens["cityguide://map"] = { brief -> SectionMapFragment.newInstance(brief) }
        // Some kinds use little of the brief: settings gets only its guid, and about, profile and
        // survey ignore it.
        sectionScreens["cityguide://events"] = { NewEventsFragment.newInstance(it) }
        sectionScreens["cityguide://settings"] = { SettingsFragment.newInstance(it.guid) }
        sectionScreens["cityguide://about"] = { AboutFragment() }
        sectionScreens["cityguide://profile"] = { ProfileFragmentEmailNotVerified() }
        sectionScreens["cityguide://marketplace"] = { MpItemsFragment.newInstance(it) }
        // The defects list receives the brief under the argument key BUNDLE_KEY_SECTION instead of
        // through newInstance.
        sectionScreens["cityguide://defects"] = { brief ->
            DefectsListFragment.newInstance()
                .apply { arguments = Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", brief) } }
        }
        sectionScreens["cityguide://blockcleaning"] = { BlockCleaningFragment.newInstance(it) }
        sectionScreens["cityguide://survey"] = { AdvancedSurveyFragment.newInstance() }
    }
}
