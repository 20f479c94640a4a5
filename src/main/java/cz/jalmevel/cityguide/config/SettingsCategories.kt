/*
 * Converts the settings categories between JSON and an ordered map whose values are Notifications,
 * flat string maps, plain strings or null. fromJson reads the whole object as a generic value and
 * sorts each entry into one of those kinds. toJson writes them back in map order and hands
 * Notifications to Moshi's adapter.
 */
package cz.jalmevel.cityguide.config

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * The rows of the settings screen in their order: key → its settings. The values of the keys
 * `notifikace_new` and `notifikace_new2` are [Notifications]; the others are maps of strings (or null).
 */
class SettingsCategories(val map: LinkedHashMap<String, Any?> = LinkedHashMap()) {

    /** Reads and writes the categories as one JSON object, keeping the order of its keys. */
    class Adapter {
        private val notificationsKeys = setOf("notifikace_new", "notifikace_new2")

        /**
         * Moshi passes the Notifications adapter in as the extra parameter.
         */
        @FromJson
        fun fromJson(reader: JsonReader, notifications: JsonAdapter<Notifications>): SettingsCategories {
            val result = SettingsCategories()
            // A JSON value that isn't an object yields an empty result rather than an error.
            val values = reader.readJsonValue() as? Map<*, *> ?: return result
            values.forEach { (key, value) ->
                result.map[key.toString()] = when {
                    value == null -> null
                    key in notificationsKeys -> notifications.fromJsonValue(value)
                    // Nested values are flattened to strings and nested nulls to empty strings;
                    // numbers arrive from readJsonValue as Double, so 1 becomes "1.0".
                    value is Map<*, *> -> value.entries.associate { it.key.toString() to it.value?.toString().orEmpty() }
                    else -> value.toString()
                }
            }
            return result
        }

        @ToJson
        fun toJson(writer: JsonWriter, value: SettingsCategories, notifications: JsonAdapter<Notifications>) {
            writer.beginObject()
            value.map.forEach { (key, item) ->
                writer.name(key)
                when (item) {
                    null -> writer.nullValue()
                    is Notifications -> notifications.toJson(writer, item)
                    else -> writer.jsonValue(item)
                }
            }
            writer.endObject()
        }
    }
}
