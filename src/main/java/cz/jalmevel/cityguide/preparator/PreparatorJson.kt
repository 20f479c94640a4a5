/*
 * Builds the one Moshi instance used for the content server's JSON and for JSON kept in the
 * preferences. The date and StringPath adapters are added before the reflective Kotlin factory, so
 * they take precedence for those types.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.et_importer.data.type.StringPath
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The JSON of the content server: dates as `yyyy-MM-dd'T'HH:mm:ss` (UTC), paths as strings. */
object PreparatorJson {

    /**
     * SimpleDateFormat isn't thread-safe, so each thread gets its own instance, always set to UTC.
     */
    private val format = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    class Adapters {
        /**
         * A string that doesn't match the pattern throws a ParseException, which fails the whole
         * response.
         */
        @FromJson fun date(text: String): java.util.Date = format.get()!!.parse(text)!!
        @ToJson fun date(date: java.util.Date): String = format.get()!!.format(date)
        @FromJson fun path(text: String): StringPath = StringPath(text)
        @ToJson fun path(path: StringPath): String = path.value
    }

    val moshi: Moshi = Moshi.Builder()
        .add(Adapters())
        .add(SettingsCategories.Adapter())
        .add(KotlinJsonAdapterFactory())
        .build()
}
