package cz.jalmevel.cityguide

import androidx.room.TypeConverter
import cz.jalmevel.et_importer.data.type.StringPath
import java.util.Date

/** Room's conversions of the stored types, and the parsers of JSON values that the content carries. */
class TypeConvertors {
    // region issue 4
    @TypeConverter
    fun dateToLong(date: Date?): Long? = date?.time

    @TypeConverter
    fun longToDate(time: Long?): Date? = time?.let { Date(it) }

    @TypeConverter
    fun pathToString(path: StringPath?): String? = path?.value

    @TypeConverter
    fun stringToPath(value: String?): StringPath? = value?.let { StringPath(it) }
    // endregion
    // region issue 6

    // endregion
    // region issue 7

    // endregion
    // region issue 8

    // endregion
    // region issue 9

    // endregion
    // region issue 10

    // endregion
}
