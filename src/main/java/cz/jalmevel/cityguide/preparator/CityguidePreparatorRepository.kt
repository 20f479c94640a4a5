/*
 * Downloads content and stores it: the client's importSync result is awaited on the main coroutine
 * scope, and the database write runs on the IO dispatcher inside one Room transaction. Only after
 * that write succeeds is the configuration merged into `c` and saved, and the shared contentUrl
 * updated. saveMainResponse wipes the stored content and delegates to saveResponseToDB, which can
 * also be called on its own to add a response on top. Every failure goes to errorHandler first and
 * is then turned into an error code for onFinished.
 */
package cz.jalmevel.cityguide.preparator

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * The import: downloads the content from the content server, stores it in the database and takes the server's
 * configuration into `c`. The main content (from `c.preparatorUrl`) replaces what is stored; other responses
 * (stacks, promo) are added to it.
 */
class CityguidePreparatorRepository {

    /** The address of the content in use (the last one imported). */
    val updateContentUrlLiveData: LiveData<String?> get() = contentUrl

    /** Imports the content from `c.preparatorUrl`. */
    fun import(activity: FragmentActivity, onFinished: (Int?, String?) -> Unit, errorHandler: (Exception) -> Unit) =
        importCustomUrl(c.preparatorUrl, activity, onFinished, errorHandler)

    /**
     * Imports the content at [url] in place of what is stored, then calls [onFinished] on the main thread with no
     * error, or with an error code ([ERROR_CONNECTION], [ERROR_FORMAT] or the HTTP status) and message; on an error the
     * stored content stays and [errorHandler] gets the exception first.
     */
    fun importCustomUrl(url: String, activity: FragmentActivity, onFinished: (Int?, String?) -> Unit, errorHandler: (Exception) -> Unit) {
        // A new scope is created for each call and is not tied to the activity, so the isFinishing
        // check at the end is what keeps onFinished away from a closing activity.
        CoroutineScope(Dispatchers.Main).launch {
            val error: Pair<Int, String?>? = try {
                val response = CityguideClient.instance.importSync(url)
                // If the transaction throws, the next lines are skipped, so `c`, the saved config
                // and contentUrl keep their previous values.
                withContext(Dispatchers.IO) { saveMainResponse(response) }
                response.config?.let { c.update(it) }
                c.save()
                // Set only after the save and the config update have both succeeded, so observers
                // see the address of content that is actually in the database.
                contentUrl.value = url
                null
            } catch (e: Exception) {
                errorHandler(e)
                // The HttpException branch comes first so an HTTP failure reports its status code.
                // For example, a 404 gives (404, message), an IOException gives (1, message) and
                // any other exception, such as a parse failure, gives (2, message).
                when (e) {
                    is CityguideClient.HttpException -> e.code to e.message
                    is IOException -> ERROR_CONNECTION to e.message
                    else -> ERROR_FORMAT to e.message
                }
            }
            // On success both arguments are null.
            if (!activity.isFinishing) onFinished(error?.first, error?.second)
        }
    }

    /** Replaces the stored content with the response; stacks are downloaded again afterwards. */
    fun saveMainResponse(response: CityguidePreparatorResponse) = db.runInTransaction {
        // Clearing inside the same transaction as the insert means a failed save rolls back to the
        // previous content instead of leaving an empty database.
        db.clearContent()
        saveResponseToDB(response)
    }

    /** Adds the response's entities to the stored ones (an entity with the same guid is replaced, with its children). */
    fun saveResponseToDB(response: CityguidePreparatorResponse) = db.runInTransaction {
        val entities = response.entities
        if (entities != null) {
            entities.section?.let { db.sectionDao().insert(it) }
            entities.item?.let { items ->
                val guids = items.map { it.guid }
                // The incoming items' attributes, dates and contacts are deleted before the items
                // are re-inserted, so children an item no longer has don't linger. The new
                // children come from the same response below.
                db.attributeDao().deleteForItems(guids)
                db.itemDao().deleteDates(guids)
                db.itemDao().deleteContacts(guids)
                db.itemDao().insert(items)
            }
            entities.attribute?.let { db.attributeDao().insert(it) }
            entities.date?.let { db.itemDao().insertDates(it) }
            entities.contact?.let { db.itemDao().insertContacts(it) }
            // Controls follow the same pattern: their old options are dropped by control guid, and
            // the response's options are inserted afterwards.
            entities.control?.let { controls ->
                db.controlDao().deleteOptions(controls.map { it.guid })
                db.controlDao().insert(controls)
            }
            entities.option?.let { db.controlDao().insertOptions(it) }
        }
        // Records the response's source address with the current time. url is set by the client
        // rather than parsed, so a response without it leaves no record.
        response.url?.let { db.controlDao().insertStackDownload(StackDownload(it, System.currentTimeMillis())) }
    }

    companion object {
        /** The content server can't be reached. */
        const val ERROR_CONNECTION = 1
        /** The content can't be read. */
        const val ERROR_FORMAT = 2

        /**
         * Lives in the companion, so every repository instance shares one value. It starts as
         * c.preparatorUrl, read on first access.
         */
        private val contentUrl: MutableLiveData<String?> by lazy { MutableLiveData<String?>(c.preparatorUrl) }
    }
}
