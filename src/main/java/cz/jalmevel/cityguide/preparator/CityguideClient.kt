/*
 * The HTTP client of the content server, with two paths that share one OkHttp client and one Moshi
 * adapter. Content is fetched by download: importSync runs it on the IO dispatcher and throws,
 * while import runs it in the background and posts the outcome, wrapped by call, to a LiveData.
 * Booking and defect requests go through post, which sends a multipart form asynchronously. Every
 * path yields a CityguidePreparatorResponse or an ApiErrorResponse that carries either the HTTP
 * code or the network-unavailable flag.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/** The content server's client: downloads the content (JSON) at an address and reads it. */
class CityguideClient private constructor() {

    /**
     * The single instance shares this client, and with it one connection pool. Connecting fails
     * after 10 s, and reading stalls after 30 s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * One adapter is reused by download and by post to read the response JSON.
     */
    private val adapter = PreparatorJson.moshi.adapter(CityguidePreparatorResponse::class.java)

    /** Downloads and reads the content at [url] off the main thread. Throws [HttpException] (an error status), another IOException (not reached) or IllegalStateException (unreadable). */
    suspend fun importSync(url: String): CityguidePreparatorResponse = withContext(Dispatchers.IO) { download(url) }

    /** Downloads and reads the content at [url] in the background; the LiveData gets the content or the error. */
    fun import(url: String): LiveData<ApiResponse<CityguidePreparatorResponse>> =
        MutableLiveData<ApiResponse<CityguidePreparatorResponse>>().also { result ->
            CoroutineScope(Dispatchers.IO).launch { result.postValue(call { download(url) }) }
        }

    /** The outcome of [request] as an ApiResponse: an error status keeps its code, an IOException means no network. */
    fun <T> call(request: () -> T): ApiResponse<T> = try {
        // The request runs on the caller's thread. import calls this from the IO dispatcher.
        ApiSuccessResponse(request())
    } catch (e: HttpException) {
        // HttpException extends IOException, so it must be caught first. In the other order, a 404
        // would be reported as a missing network. The code is kept, for example 404.
        ApiErrorResponse(e.message ?: "", e.code)
    } catch (e: IOException) {
        // This also catches the "Empty response" IOException thrown by download, which is then
        // reported as no network.
        ApiErrorResponse(e.message ?: "", null, isNetworkUnavailable = true)
    } catch (e: Exception) {
        // Unreadable or null content, raised as IllegalStateException by download, ends here with
        // no code.
        ApiErrorResponse(e.message ?: "")
    }

    /** Downloads and reads the content at [url] on this thread. */
    fun download(url: String): CityguidePreparatorResponse {
        // execute blocks the thread. use closes the response on every exit, including throws.
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw HttpException(response.code, response.message)
            // A missing body counts as an IOException. An empty body goes on to parsing.
            val body = response.body?.string() ?: throw IOException("Empty response from $url")
            val parsed = try {
                // fromJson gives null for a JSON null, which the elvis below turns into an error.
                adapter.fromJson(body)
            } catch (e: Exception) {
                // The cause is kept, so the original parse error stays visible.
                throw IllegalStateException("Unreadable content from $url: ${e.message}", e)
            } ?: throw IllegalStateException("No content from $url")
            // The fetched address is stored on the result.
            return parsed.also { it.url = url }
        }
    }

    /** The server answered with an error status. */
    class HttpException(val code: Int, message: String) : IOException("HTTP $code $message")

    // booking, defects
    /** The free days of a booking activity (BOOKING_DAY attributes). */
    fun getBookingDates(url: String, cinnostId: RequestBody, idPolozka: RequestBody) =
        post(url, "cinnostId" to cinnostId, "idPolozka" to idPolozka)

    /** The free times of a day (BOOKING_TERM attributes). */
    fun getBookingTerms(url: String, cinnostId: RequestBody, date: RequestBody, idPolozka: RequestBody) =
        post(url, "cinnostId" to cinnostId, "date" to date, "idPolozka" to idPolozka)

    /** Books a time; without a phone the part is left out. */
    fun sendBooking(
        url: String, cinnostId: RequestBody, name: RequestBody, email: RequestBody, phone: RequestBody?,
        date: RequestBody, time: RequestBody, idPolozka: RequestBody
    ) = post(url, "cinnostId" to cinnostId, "name" to name, "email" to email, "phone" to phone, "date" to date,
        "time" to time, "idPolozka" to idPolozka)

    /** Reports a defect from this device; the answer holds the item the server made of it. */
    fun sendDefect(url: String, userId: RequestBody, title: RequestBody, text: RequestBody, place: RequestBody) =
        post(url, "userId" to userId, "title" to title, "text" to text, "place" to place)

    /** Posts the [parts] (null ones left out) as a multipart form to [url] in the background. */
    private fun post(url: String, vararg parts: Pair<String, RequestBody?>): LiveData<ApiResponse<CityguidePreparatorResponse>> {
        /**
         * The form is built as multipart/form-data.
         */
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        /**
         * Null parts are skipped. A booking with phone null sends 6 of its 7 parts.
         */
        parts.forEach { (name, part) -> part?.let { form.addFormDataPart(name, null, it) } }
        val result = MutableLiveData<ApiResponse<CityguidePreparatorResponse>>()
        /**
         * The request is queued on OkHttp's own threads, so both callbacks run off the main thread
         * and must use postValue.
         */
        http.newCall(Request.Builder().url(url).post(form.build()).build()).enqueue(object : Callback {
            // A failure before any response arrives is reported as no network, without a code.
            override fun onFailure(call: Call, e: IOException) =
                result.postValue(ApiErrorResponse(e.message ?: e.toString(), null, isNetworkUnavailable = true))

            // use closes the response once it has been read.
            override fun onResponse(call: Call, response: Response) = response.use {
                val body = it.body?.string().orEmpty()
                // A success status with unreadable JSON gives null here, and the error then
                // carries the raw body with code 200. A failure status keeps its body as the
                // message and its code.
                val parsed = if (it.isSuccessful) runCatching { adapter.fromJson(body) }.getOrNull() else null
                result.postValue(if (parsed != null) ApiSuccessResponse(parsed) else ApiErrorResponse(body, it.code))
            }
        })
        /**
         * The LiveData is returned at once. It stays empty until a callback posts the outcome.
         */
        return result
    }

    companion object {
        /**
         * lazy creates the instance on first access and is synchronized by default. With the
         * constructor private, this is the only instance.
         */
        val instance: CityguideClient by lazy { CityguideClient() }
    }
}
