/*
 * A Room result type for a section row with its controls, which in turn carry their options.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Section

/** A section with its controls, without its items. */
open class SectionBrief : Section() {
    /**
     * The entity is Control, because ControlFull is not a table. Room reads the Control rows whose
     * controlSection is this guid and fills each row's options as well.
     */
    @Relation(parentColumn = "guid", entityColumn = "controlSection", entity = Control::class)
    var controls: List<ControlFull> = emptyList()
}
