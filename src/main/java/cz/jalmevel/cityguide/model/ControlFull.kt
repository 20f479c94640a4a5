/*
 * A Room result type that pairs a control row with its option rows.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Option

/** A control with its options. */
class ControlFull : Control() {
    /**
     * This is filled with the Option rows whose optionControl equals this control's guid. It stays
     * empty when there are none.
     */
    @Relation(parentColumn = "guid", entityColumn = "optionControl")
    var options: List<Option> = emptyList()
}
