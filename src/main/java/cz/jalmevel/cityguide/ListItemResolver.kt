/*
 * Builds the widget rows of an item list from ListItem pairs, skipping pairs without an item. Each
 * item row gets its section's colour for the icon, a date or place as subtitle, and a click that
 * opens either the section's pager or the single detail through the navigator; header rows
 * separate the sections.
 */
package cz.jalmevel.cityguide

import android.graphics.Color
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.fragment.SectionViewPagerFragment
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** Turns list items into the rows of a list screen; a tap on a row opens the item's detail. */
object ListItemResolver {

    /**
     * Items listed in a section open in the section's pager (swiping to the other items), other
     * items open alone. Where the section changes between items, a header row with its title comes first.
     */
    fun resolve(list: List<ListItem>, navigator: NavigationController?, activity: FragmentActivity? = null): List<MyDynamicWidget<*>> {
        val rows = mutableListOf<MyDynamicWidget<*>>()
        var lastSection: Long? = null
        list.forEach { listItem ->
            val item = listItem.item ?: return@forEach
            val section = listItem.parentSection
            // Headers appear only when the list spans more than one section: items of sections A,
            // A, B give header A, two items, header B, one item; a list from a single section gets
            // no header.
            if (section != null && section.guid != lastSection && list.any { it.parentSection != null && it.parentSection.guid != section.guid }) {
                rows.add(ListItemWidgetHeader().apply { title = section.title ?: "" })
            }
            lastSection = section?.guid
            // The section colour is kept as hex without the leading #, which is added here; a
            // blank or missing one uses the default section colour, and a malformed one makes
            // parseColor throw.
            val color = section?.color?.takeIf { it.isNotBlank() }?.let { Color.parseColor("#$it") } ?: appContext.getETColor(R.color.defaultSectionColor)
            rows.add(ListItemWidgetV2(item.guid).apply {
                titleText = item.title ?: ""
                // Subtitle: the first relevant date, formatted; with no relevant date, the place;
                // with neither, an empty text.
                subtitleText = ItemUtils.getRelevantDates(item.dates)?.firstOrNull()?.let { CityguideDateUtils.getFormattedDate(it) } ?: item.place ?: ""
                thumbnailUrl = item.thumbnailUrl
                icon = Icon(item.iconUrl, color)
                setOnClickListener {
                    // A section with more than one item opens its pager at this item; a lone item,
                    // or one listed without a section, opens its detail in the row's colour.
                    if (section != null && section.items.size > 1) {
                        navigator?.navigate(SectionViewPagerFragment.newInstance(section, item.guid))
                    } else {
                        navigator?.navigateToDetail(item, sectionColor = color)
                    }
                }
            })
        }
        return rows
    }
}
