package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/** An option of a control (a filter's entries form a tree through `optionParent`). */
@Entity(tableName = "option", indices = [Index("optionControl")])
data class Option(
    @PrimaryKey
    var guid: Long = 0,
    /** Guid of the control the option belongs to. */
    var optionControl: Long = 0,
    /** Guid of the parent option; null for a top-level option. */
    var optionParent: Long? = null,
    var type: Int? = null,
    var name: String? = null,
    var value: String? = null,
    var iconUrl: String? = null,
    var position: Int = 0
) : Serializable
