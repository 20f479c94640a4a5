/*
 * Room access to sections in two shapes, SectionBrief and SectionFull. Most reads are LiveData
 * that update along with the tables; loadFullByUrl alone answers at once.
 */
package cz.jalmevel.cityguide.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Section

@Dao
interface SectionDao {
    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid")
    fun loadBriefByGuid(guid: Long): LiveData<SectionBrief?>

    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid")
    fun loadFullByGuid(guid: Long): LiveData<SectionFull?>

    /**
     * Blocks the calling thread. When several sections share a url, LIMIT 1 returns one of them;
     * no match gives null.
     */
    @Transaction
    @Query("SELECT * FROM section WHERE url = :url LIMIT 1")
    fun loadFullByUrl(url: String): SectionFull?

    /** All sections in their order. */
    @Transaction
    @Query("SELECT * FROM section ORDER BY position, guid")
    fun loadAllBriefs(): LiveData<List<SectionBrief>>

    /**
     * Ordered by position, then guid, not in the order of the guids passed in.
     */
    @Transaction
    @Query("SELECT * FROM section WHERE guid IN (:guids) ORDER BY position, guid")
    fun loadFullByGuids(guids: List<Long>): LiveData<List<SectionFull>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sections: List<Section>)

    @Query("DELETE FROM section")
    fun deleteAll()

    /**
     * Like loadFullByUrl, but as LiveData of the brief shape.
     */
    @Transaction
    @Query("SELECT * FROM section WHERE url = :url LIMIT 1")
    fun loadBriefByUrl(url: String): LiveData<SectionBrief?>
}
