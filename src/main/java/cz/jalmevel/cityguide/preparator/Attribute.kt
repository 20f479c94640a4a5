/*
 * The Room table of item attributes. It is indexed on attributeItem and type, so lookups by item
 * (as for ItemFull.attributes) and by type avoid a full scan.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable

/** An attribute of an item; `type` is an `AttributeType.value`. */
@Entity(tableName = "attribute", indices = [Index("attributeItem"), Index("type")])
open class Attribute : Serializable {
    @PrimaryKey
    var guid: Long = 0
    /** Guid of the item the attribute belongs to. */
    var attributeItem: Long = 0
    /**
     * Compare with AttributeType.value.
     */
    var type: Int? = null
    var value: String? = null
    var text: String? = null
    var url: String? = null
    /**
     * A StringPath value.
     */
    var path: StringPath? = null
    /**
     * Defaults to 0 when not set.
     */
    var position: Int = 0
}
