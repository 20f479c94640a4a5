/*
 * Room access to the attribute table: read by type, insert with replacement, and delete per item
 * or all.
 */
package cz.jalmevel.cityguide.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cz.jalmevel.cityguide.preparator.Attribute

@Dao
interface AttributeDao {
    /**
     * guid breaks ties in position, so the order stays stable.
     */
    @Query("SELECT * FROM attribute WHERE type = :type ORDER BY position, guid")
    fun getAttributesByType(type: Int): List<Attribute>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(attributes: List<Attribute>)

    @Query("DELETE FROM attribute WHERE attributeItem IN (:itemGuids)")
    fun deleteForItems(itemGuids: List<Long>)

    @Query("DELETE FROM attribute")
    fun deleteAll()
}
