/*
 * Keeps one live Config instance for the whole app and persists it as JSON in CityguidePrefs.
 * Values travel by reflection in update: every mutable Config property without @Json(ignore =
 * true) is copied from the source onto this object. A new Config field is therefore restored and
 * imported without further code.
 */
package cz.jalmevel.cityguide

import com.squareup.moshi.Json
import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.preparator.PreparatorJson
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.appContext
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

/**
 * The configuration in use. [restore] loads what [save] stored (the values of the last import and the content
 * server's address); until an address is stored, `preparatorUrl` comes from the string resource `preparator_url`.
 * The import puts the server's configuration in with [update] and saves it.
 */
object c : Config() {

    /**
     * This is a getter, so the adapter is fetched from PreparatorJson.moshi on each use; it is
     * typed as Config, so the stored JSON has Config's properties only.
     */
    private val adapter get() = PreparatorJson.moshi.adapter(Config::class.java)

    /** Stores the configuration in the preferences. */
    fun save() {
        CityguidePrefs.config = adapter.toJson(this)
    }

    /** Loads the stored configuration; with none stored, the defaults stay. */
    fun restore() {
        // JSON that fails to parse is caught and treated as if nothing were stored, so the
        // defaults of Config() are applied.
        val stored = CityguidePrefs.config?.let { runCatching { adapter.fromJson(it) }.getOrNull() }
        update(stored ?: Config())
        if (preparatorUrl.isBlank()) preparatorUrl = appContext.getString(R.string.preparator_url)
    }

    /** Takes the values of [config], except those the JSON leaves out (resources); a blank server address keeps the current one. */
    fun update(config: Config) {
        // Kept because a source with a blank preparatorUrl, such as a fresh Config(), would clear
        // the address during the copy.
        val url = preparatorUrl
        Config::class.memberProperties.filterIsInstance<KMutableProperty1<Config, Any?>>()
            .filter { (it.findAnnotation<Json>() ?: it.javaField?.getAnnotation(Json::class.java))?.ignore != true }
            .forEach { it.set(this, it.get(config)) }
        // With the current address X and an incoming blank one, X is put back.
        if (preparatorUrl.isBlank()) preparatorUrl = url
    }
}
