/*
 * Room access to items and their dates and contacts. The LiveData loads emit again whenever Room
 * sees the queried tables change. loadItems and getNewItemCount return at once and block the
 * calling thread.
 */
package cz.jalmevel.cityguide.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.Item

@Dao
interface ItemDao {
    @Transaction
    @Query("SELECT * FROM item WHERE guid IN (:guids)")
    fun loadByGuids(guids: List<Long>): LiveData<List<ItemFull>>

    @Transaction
    @Query("SELECT * FROM item WHERE guid = :guid")
    fun loadFullByGuid(guid: Long): LiveData<ItemFull?>

    /**
     * When several items share a url, LIMIT 1 picks one of them; no match gives null.
     */
    @Transaction
    @Query("SELECT * FROM item WHERE url = :url LIMIT 1")
    fun loadFullByUrl(url: String): LiveData<ItemFull?>

    /** The items themselves, at once (geofencing reads their places). */
    @Query("SELECT * FROM item WHERE guid IN (:guids)")
    fun loadItems(guids: List<Long>): List<Item>

    /** How many items of the section were released after [readAt] (ms since the epoch). */
    @Query("SELECT COUNT(*) FROM item WHERE section = :sectionGuid AND releaseDate > :readAt")
    fun getNewItemCount(sectionGuid: Long, readAt: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(items: List<Item>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDates(dates: List<Date>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertContacts(contacts: List<Contact>)

    @Query("DELETE FROM date WHERE dateItem IN (:itemGuids)")
    fun deleteDates(itemGuids: List<Long>)

    @Query("DELETE FROM contact WHERE contactItem IN (:itemGuids)")
    fun deleteContacts(itemGuids: List<Long>)

    /**
     * Clears only the item table; dates and contacts have their own deleteAll methods.
     */
    @Query("DELETE FROM item")
    fun deleteAll()

    @Query("DELETE FROM date")
    fun deleteAllDates()

    @Query("DELETE FROM contact")
    fun deleteAllContacts()
}
