/*
 * Talks to the marketplace server over HttpURLConnection on a cached thread pool. Each public
 * method only builds a URL, a verb and an optional MPItem body and hands them to call. call
 * returns a LiveData that already holds LOADING and later posts one final Resource from a worker
 * thread. Every request carries the device's OneSignal id in the User-Id header, and every body is
 * read and written through one Moshi instance with the reflective Kotlin adapter.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The marketplace server: a section's items with their configuration, an item's comments, and creating, editing and
 * deleting the user's items. Each call answers LOADING, then SUCCESS with the body, or ERROR_CONNECTION when the
 * server can't be reached, ERROR_AUTHORIZATION on 401/403 and ERROR otherwise, with the raw body as the message and
 * the body parsed as data when it can be. The user is the device's id (OneSignalUtils.id).
 */
object MPItemsRepository {

    /** The server's base url, ending with "/"; by default the setting `mp_api_url`. */
    var baseUrl: String? = null
        get() = field ?: appContext.getString(R.string.mp_api_url)

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * A cached pool gives each call an idle or new thread, so concurrent requests don't queue
     * behind each other.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * Paths are appended straight to baseUrl, which is why it must end with "/". With isForUser
     * the list is limited to this device, e.g. …sections/food/items?user=<id>.
     */
    fun fetchMpItems(slug: String, isForUser: Boolean): LiveData<Resource<MPItemsResponse>> =
        call("${baseUrl}sections/$slug/items" + if (isForUser) "?user=${OneSignalUtils.id}" else "", "GET", null, MPItemsResponse::class.java)

    /**
     * The url is used as it is, not joined to baseUrl.
     */
    fun fetchMpItemsCustomUrl(url: String): LiveData<Resource<MPItemsResponse>> =
        call(url, "GET", null, MPItemsResponse::class.java)

    fun fetchComments(itemId: Long): LiveData<Resource<MpCommentsRes>> =
        call("${baseUrl}items/$itemId/comments", "GET", null, MpCommentsRes::class.java)

    fun createItem(item: MPItem): LiveData<Resource<MPItemResponse>> =
        call("${baseUrl}items", "POST", item, MPItemResponse::class.java)

    /**
     * The item's id picks the resource, and the whole item is sent as the body.
     */
    fun editItem(item: MPItem): LiveData<Resource<MPItemResponse>> =
        call("${baseUrl}items/${item.id}", "PUT", item, MPItemResponse::class.java)

    fun deleteItem(item: MPItem): LiveData<Resource<MPItemResponse>> =
        call("${baseUrl}items/${item.id}", "DELETE", null, MPItemResponse::class.java)

    private fun <T> call(url: String, method: String, body: MPItem?, type: Class<T>): LiveData<Resource<T>> {
        // Starts as LOADING so observers get a state at once. postValue is used because the final
        // value is set from a pool thread.
        val result = MutableLiveData<Resource<T>>(Resource(Status.LOADING, null, null))
        executor.execute {
            result.postValue(try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.setRequestProperty("User-Id", OneSignalUtils.id)
                connection.setRequestProperty("Accept", "application/json")
                body?.let {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is always serialized as MPItem and written as UTF-8 bytes, matching
                    // the Content-Type header.
                    connection.outputStream.use { out -> out.write(moshi.adapter(MPItem::class.java).toJson(it).toByteArray()) }
                }
                val code = connection.responseCode
                // Statuses of 400 and above have their body on errorStream, which can be null, and
                // then text is empty.
                val text = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
                // Parsing is tried for every status, and any failure just leaves data null. So an
                // error body that matches the type still reaches the caller as data.
                val data = try { moshi.adapter(type).fromJson(text) } catch (e: Exception) { null }
                when {
                    // Only 2xx counts as success; 3xx and other codes below 400 fall through to
                    // ERROR with their body as the message.
                    code in 200..299 -> Resource(Status.SUCCESS, data, null)
                    // For example, a 403 with body {"error":"…"} gives ERROR_AUTHORIZATION with
                    // that text as the message.
                    code == 401 || code == 403 -> Resource(Status.ERROR_AUTHORIZATION, data, text)
                    else -> Resource(Status.ERROR, data, text)
                }
            } catch (e: IOException) {
                // Only IOException is caught here, which covers unreachable hosts, timeouts and
                // stream failures. There is no data in that case, and the exception's message is
                // passed on.
                Resource(Status.ERROR_CONNECTION, null, e.message)
            })
        }
        return result
    }
}
