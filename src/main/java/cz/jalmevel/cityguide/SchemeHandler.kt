package cz.jalmevel.cityguide

import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.fragment.SectionListFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.observeOnce

/**
 * The app's own links and the screen of each kind of section. A section's kind is its url (`cityguide://events`, …);
 * a section whose url names no kind is a plain list of its items.
 */
object SchemeHandler {

    /** The app's own link schemes. */
    val APP_SCHEMES = setOf("cityguide", "piseckem")

    /** The kinds of section, by url without query: each area adds the screens of its own kinds in its region below. */
    val sectionScreens = HashMap<String, (SectionBrief) -> Fragment?>()

    /** The screen of a section whose url names no kind: the list of its items. */
    var defaultSectionScreen: (SectionBrief) -> Fragment? = { null }

    fun getSectionFragment(brief: SectionBrief): Fragment? {
        val kind = brief.url?.substringBefore('?').orEmpty()
        return (sectionScreens[kind] ?: defaultSectionScreen)(brief)
    }

    fun parseUrl(url: String): Uri = Uri.parse(url.trim())

    /**
     * Opens the app's own links: `…://detail/<guid>` (or `item`) opens an item,, `…://section/<guid>` a section, and the url of a
     * section kind (`cityguide://settings`) that section (or the kind's screen when no section has the url). Returns
     * false for any other link.
     */
    fun handleSpecials(url: Uri, navigator: NavigationController): Boolean {
        // region issue 10: the MPLA return link (…page.link/?link=<url with handleid>) pairs that card in the profile
        if (url.toString().contains("page.link")) url.getQueryParameter("link")?.let { Uri.parse(it).getQueryParameter("handleid") }?.let {
            cz.jalmevel.cityguide.utils.CityguidePrefs.mplaHandleId = it
            navigator.navigate(cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified.newInstanceShouldLoadNewMplaCard())
            return true
        }
        // endregion
        if (url.scheme?.lowercase() !in APP_SCHEMES) return false
        val guid = url.lastPathSegment?.toLongOrNull()
        when (url.host?.lowercase()) {
            "detail", "item" -> {
                navigator.navigateToDetail(itemGuid = guid ?: return false)
            }
            "section" -> {
                db.sectionDao().loadBriefByGuid(guid ?: return false).observeOnce(Observer { brief ->
                    brief?.let { navigator.navigateToSection(it) }
                })
            }
            else -> {
                val link = url.toString()
                val kind = link.substringBefore('?')
                if (kind !in sectionScreens) return false
                db.sectionDao().loadBriefByUrl(link).observeOnce(Observer { brief ->
                    navigator.navigateToSection(brief ?: SectionBrief().apply { this.url = link })
                })
            }
        }
        return true
    }

    init {
        // region issue 6
        // the booking and parking sections list their items, whose detail books or pays
        listOf("list", "booking", "parking").forEach { sectionScreens["cityguide://$it"] = { brief -> SectionListFragment.newInstance(brief) } }
        // endregion
        // region issue 7
        // A map section; `cityguide://map?parking=URL` also shows the parking data of URL
        sectionScreens["cityguide://map"] = { brief -> cz.jalmevel.cityguide.fragment.SectionMapFragment.newInstance(brief) }
        // endregion
        // region issue 8
        sectionScreens["cityguide://events"] = { cz.jalmevel.cityguide.fragment.NewEventsFragment.newInstance(it) }
        // endregion
        // region issue 9
        sectionScreens["cityguide://settings"] = { cz.jalmevel.cityguide.fragment.SettingsFragment.newInstance(it.guid) }
        sectionScreens["cityguide://about"] = { cz.jalmevel.cityguide.fragment.AboutFragment() }
        // endregion
        // region issue 10
        sectionScreens["cityguide://profile"] = { cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified() }
        // endregion
        // region issue 11
        sectionScreens["cityguide://marketplace"] = { cz.jalmevel.cityguide.fragment.MpItemsFragment.newInstance(it) }
        // endregion
        // region issue 12
        sectionScreens["cityguide://defects"] = { brief ->
            cz.jalmevel.cityguide.fragment.DefectsListFragment.newInstance()
                .apply { arguments = android.os.Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", brief) } }
        }
        sectionScreens["cityguide://blockcleaning"] = { cz.jalmevel.cityguide.fragment.BlockCleaningFragment.newInstance(it) }
        sectionScreens["cityguide://survey"] = { cz.jalmevel.cityguide.fragment.AdvancedSurveyFragment.newInstance() }
        // endregion
        // region issue 13

        // endregion
    }
}
