/*
 * Converts stored types for Room: dates become epoch milliseconds and paths their string value,
 * and null passes through unchanged. The JSON parsers alongside aren't converters Room calls;
 * callers use them directly, and any parse failure, caught by runCatching, yields null, or an
 * empty PaymentInfo for payments.
 */
package cz.jalmevel.cityguide

import androidx.room.TypeConverter
import cz.jalmevel.cityguide.model.MplaError
import cz.jalmevel.cityguide.preparator.PreparatorJson
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.et_importer.data.type.StringPath
import java.util.Date

/** Room's conversions of the stored types, and the parsers of JSON values that the content carries. */
class TypeConvertors {
    /**
     * For example, a Date 1500 ms after the epoch is stored as 1500 and read back as the same
     * instant.
     */
    @TypeConverter
    fun dateToLong(date: Date?): Long? = date?.time

    @TypeConverter
    fun longToDate(time: Long?): Date? = time?.let { Date(it) }

    /**
     * Stored as the StringPath's raw value, which stringToPath wraps again when reading.
     */
    @TypeConverter
    fun pathToString(path: StringPath?): String? = path?.value

    @TypeConverter
    fun stringToPath(value: String?): StringPath? = value?.let { StringPath(it) }

    /** The payment of a `QR_CODE` attribute's JSON value; an empty payment if the value isn't one. */
    fun paymentFromJson(json: String?): PaymentInfo =
        json?.let { runCatching { PreparatorJson.moshi.adapter(PaymentInfo::class.java).fromJson(it) }.getOrNull() } ?: PaymentInfo()

    /** The SMS payment of an `SMS_PAYMENT` attribute's JSON value, or null if the value isn't one. */
    fun smsFromJson(json: String?): SMSInfo? =
        json?.let { runCatching { PreparatorJson.moshi.adapter(SMSInfo::class.java).fromJson(it) }.getOrNull() }

    /** The MPLA server's error body, {"error": "…"}; null when it isn't one. */
    fun mplaErrorFromJson(json: String?): MplaError? =
        json?.let { runCatching { PreparatorJson.moshi.adapter(MplaError::class.java).fromJson(it) }.getOrNull() }
}
