/*
 * Room row for an item, keyed by the server's guid so a re-import replaces it in place, with
 * section indexed for listing a section's items. The text can come in three forms (plain, HTML,
 * JSON blocks), and the coordinates are nullable for items without a location. position orders
 * items within their section. thumbnailPath is a StringPath, read from and written to JSON by the
 * adapter in PreparatorJson.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable

/** An item (place, event, service …) of a section, as sent by the content server and stored. */
@Entity(tableName = "item", indices = [Index("section")])
open class Item : Serializable {
    @PrimaryKey
    var guid: Long = 0
    /** Guid of the section the item belongs to. */
    var section: Long = 0
    var type: Int? = null
    var title: String? = null
    var text: String? = null
    var textHtml: String? = null
    /** Text as JSON blocks. */
    var textBlocks: String? = null
    var time: String? = null
    var url: String? = null
    var place: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var iconUrl: String? = null
    var thumbnailUrl: String? = null
    var thumbnailPath: StringPath? = null
    var releaseDate: java.util.Date? = null
    var position: Int = 0
}
