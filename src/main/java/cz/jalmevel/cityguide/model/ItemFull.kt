/*
 * A Room result type that loads an item together with its rows from three child tables and the
 * summary of its parent section. One query on Item fills all of it. The non-Room field is set by
 * other code after loading.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Ignore
import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.Section

/** An item with its attributes, dates, contacts and the brief of its section. */
class ItemFull : Item() {
    /**
     * Attributes whose attributeItem equals this item's guid. The list is empty when there are
     * none.
     */
    @Relation(parentColumn = "guid", entityColumn = "attributeItem")
    var attributes: List<Attribute> = emptyList()

    /**
     * Dates whose dateItem is this item's guid.
     */
    @Relation(parentColumn = "guid", entityColumn = "dateItem")
    var dates: List<Date> = emptyList()

    /**
     * Contacts whose contactItem is this item's guid.
     */
    @Relation(parentColumn = "guid", entityColumn = "contactItem")
    var contacts: List<Contact> = emptyList()

    /**
     * The direction is reversed here: this item's section column is matched to a Section guid. The
     * result is loaded as a SectionBrief, so that section's controls come along.
     */
    @Relation(parentColumn = "section", entityColumn = "guid", entity = Section::class)
    var parentSectionBrief: SectionBrief? = null

    /** The marketplace item that this item shows, when it is one (its creator may edit or delete it). */
    @Ignore
    var originalEditorItem: MPItem? = null
}
