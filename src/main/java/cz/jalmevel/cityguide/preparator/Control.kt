/*
 * Room row for a control, keyed by the server's guid so a re-sent control replaces the stored one.
 * controlSection is indexed for per-section queries, and position orders the controls within their
 * section.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/** A control of a section (filter, search, sort, toolbar icon …); `type` is a `ControlType.value`. */
@Entity(tableName = "control", indices = [Index("controlSection")])
open class Control : Serializable {
    @PrimaryKey
    var guid: Long = 0
    /** Guid of the section the control belongs to; null for the app's root controls. */
    var controlSection: Long? = null
    var type: Int? = null
    var value: String? = null
    var iconUrl: String? = null
    var position: Int = 0
}
