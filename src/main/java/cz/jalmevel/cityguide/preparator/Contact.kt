/*
 * Room row for one contact of an item. It is linked to the item by contactItem, which is indexed
 * so queries by item can use the index. The id is generated on insert.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/** A contact of an item: `type` 1 phone, 2 e-mail, 3 web. */
@Entity(tableName = "contact", indices = [Index("contactItem")])
open class Contact : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    /** Guid of the item the contact belongs to. */
    var contactItem: Long = 0
    var type: Int = 0
    var value: String? = null
    var title: String? = null
}
