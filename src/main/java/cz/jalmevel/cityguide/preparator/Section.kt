/*
 * Room row for a section, keyed by the server's guid. The three placement flags are independent,
 * so one section can be a dashboard tile, a toolbar item and a tab at once. By default a section
 * is a dashboard tile only. color is never null and is empty when no colour is set.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A section of the city guide as the content server sends it and the database stores it. `url` tells its kind
 * (`cityguide://list`, `cityguide://events`, `cityguide://map`, …); `color` is hex without `#`.
 */
@Entity(tableName = "section")
open class Section : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var title: String? = null
    var color: String = ""
    var iconUrl: String? = null
    var url: String? = null
    var text: String? = null
    /** Position of the section among the others. */
    var position: Int = 0
    /** Shown as a dashboard tile. */
    var dashboard: Boolean = true
    /** Shown as a toolbar item of the dashboard. */
    var actionBar: Boolean = false
    /** Shown as a tab of the bottom navigation. */
    var bottomNavigation: Boolean = false
}
