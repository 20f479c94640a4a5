package cz.jalmevel.cityguide.preparator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/** The content server's client: downloads the content (JSON) at an address and reads it. */
class CityguideClient private constructor() {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val adapter = PreparatorJson.moshi.adapter(CityguidePreparatorResponse::class.java)

    /** Downloads and reads the content at [url] off the main thread. Throws [HttpException] or [IOException]. */
    suspend fun importSync(url: String): CityguidePreparatorResponse = withContext(Dispatchers.IO) { download(url) }

    /** Downloads and reads the content at [url] on this thread. */
    fun download(url: String): CityguidePreparatorResponse {
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw HttpException(response.code, response.message)
            val body = response.body?.string() ?: throw IOException("Empty response from $url")
            val parsed = adapter.fromJson(body) ?: throw IOException("Empty content from $url")
            return parsed.also { it.url = url }
        }
    }

    /** The server answered with an error status. */
    class HttpException(val code: Int, message: String) : IOException("HTTP $code $message")

    // region issue 12 (booking, defects)

    // endregion

    companion object {
        @get:JvmName("instanceValue")
        val instance: CityguideClient by lazy { CityguideClient() }

        fun getInstance(): CityguideClient = instance
    }
}
