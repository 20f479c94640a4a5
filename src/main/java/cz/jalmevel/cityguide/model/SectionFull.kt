/*
 * Extends SectionBrief with the section's items, loaded in full.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Item

/** A section with its controls and its items. */
class SectionFull : SectionBrief() {
    /**
     * Each Item row whose section equals this guid is loaded as an ItemFull, along with its own
     * attributes, dates, contacts and section brief.
     */
    @Relation(parentColumn = "guid", entityColumn = "section", entity = Item::class)
    var items: List<ItemFull> = emptyList()
}
