/*
 * Declares the Room schema of the imported content: eight entity tables reached through four DAOs,
 * with TypeConvertors translating stored dates and paths. clearContent empties every table through
 * those DAOs, and the top-level db gives the rest of the code short access to the instance that
 * App.onCreate built.
 */
package cz.jalmevel.cityguide

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import cz.jalmevel.cityguide.dao.AttributeDao
import cz.jalmevel.cityguide.dao.ControlDao
import cz.jalmevel.cityguide.dao.ItemDao
import cz.jalmevel.cityguide.dao.SectionDao
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.preparator.Section
import cz.jalmevel.cityguide.preparator.StackDownload

/** The content database: what the import stores from the content server. */
@Database(
    entities = [Section::class, Item::class, Attribute::class, Control::class, Option::class, Date::class,
        Contact::class, StackDownload::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(TypeConvertors::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sectionDao(): SectionDao
    abstract fun itemDao(): ItemDao
    abstract fun attributeDao(): AttributeDao
    abstract fun controlDao(): ControlDao

    /** Deletes all the content (and the record of downloaded stacks), keeping the tables. */
    fun clearContent() {
        // Dates and contacts are cleared through the item DAO and options through the control DAO,
        // since they have no DAO of their own here.
        sectionDao().deleteAll()
        itemDao().deleteAll()
        itemDao().deleteAllDates()
        itemDao().deleteAllContacts()
        attributeDao().deleteAll()
        controlDao().deleteAll()
        controlDao().deleteAllOptions()
        controlDao().clearStackDownloads()
    }
}

/** The app's database (the same as `App.database`). */
val db: AppDatabase get() = App.database
