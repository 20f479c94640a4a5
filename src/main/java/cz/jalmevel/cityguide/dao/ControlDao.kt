/*
 * Room access to controls, their options and the record of downloaded stack URLs. getNewStackUrls
 * compares the STACK controls' values with stack_download. Inserting a StackDownload marks a URL
 * as done, and clearStackDownloads makes every stack URL new again.
 */
package cz.jalmevel.cityguide.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.preparator.StackDownload

@Dao
abstract class ControlDao {
    /** The addresses of the stack controls whose content isn't downloaded yet. */
    fun getNewStackUrls(): List<String> = getNewUrlsOfType(ControlType.STACK.value)

    /**
     * DISTINCT returns each URL once even when several controls share it.
     */
    @Query("SELECT DISTINCT value FROM control WHERE type = :type AND value IS NOT NULL AND value NOT IN (SELECT url FROM stack_download)")
    abstract fun getNewUrlsOfType(type: Int): List<String>

    /** The controls that belong to no section (the app's own, e.g. the dashboard's toolbar). */
    @Transaction
    @Query("SELECT * FROM control WHERE controlSection IS NULL ORDER BY position, guid")
    abstract fun loadRootControls(): LiveData<List<ControlFull>>

    /**
     * REPLACE overwrites a row with the same primary key rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(controls: List<Control>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOptions(options: List<Option>)

    /**
     * Clears the options of the given controls, for example before inserting their new set.
     */
    @Query("DELETE FROM option WHERE optionControl IN (:controlGuids)")
    abstract fun deleteOptions(controlGuids: List<Long>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertStackDownload(download: StackDownload)

    @Query("DELETE FROM stack_download")
    abstract fun clearStackDownloads()

    @Query("DELETE FROM control")
    abstract fun deleteAll()

    @Query("DELETE FROM option")
    abstract fun deleteAllOptions()
}
