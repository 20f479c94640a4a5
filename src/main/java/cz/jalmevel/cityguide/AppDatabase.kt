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
}

/** The app's database (the same as `App.database`). */
val db: AppDatabase get() = App.database

/** The app's database (the same as `App.database`). */
val DB: AppDatabase get() = App.database
