/*
 * Room row for one date of an item: a generated id, the owning item's guid in the indexed dateItem
 * column, and the start and end. They are typed as java.util.Date in full because this class is
 * itself named Date.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/** A date (or span) of an item, e.g. when an event takes place. */
@Entity(tableName = "date", indices = [Index("dateItem")])
open class Date : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    /** Guid of the item the date belongs to. */
    var dateItem: Long = 0
    var startDate: java.util.Date? = null
    var endDate: java.util.Date? = null
}
