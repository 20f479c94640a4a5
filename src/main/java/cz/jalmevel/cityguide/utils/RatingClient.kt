/*
 * load and rate share one path. call runs an HTTP request on a new thread to baseUrl/ratings with
 * the URL-encoded guid, and sends a POST with a JSON body only for rate. It parses the answer into
 * a RatingSummary and passes it to the callback on the main thread. Any exception or non-2xx
 * status reaches the callback as null.
 */
package cz.jalmevel.cityguide.utils

import android.os.Handler
import android.os.Looper
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A rating of an item: the average of its ratings, their count and the comments left with them. */
class RatingSummary(val average: Double, val count: Int, val comments: List<RatingComment>)

class RatingComment(val author: String, val rating: Int, val text: String)

/**
 * Client of the rating service: reads an item's ratings (by the item's guid string) and sends a
 * user's rating. The service's address is the setting `rating_url`. Answers come on the main thread.
 */
object RatingClient {

    /**
     * Read from resources when the object is first used; assigning it changes the address only for
     * later calls.
     */
    var baseUrl: String = appContext.getString(R.string.rating_url)

    fun load(guid: String, onResult: (RatingSummary?) -> Unit) = call(guid, null, onResult)

    fun rate(guid: String, user: String, rating: Int, text: String, onResult: (RatingSummary?) -> Unit) =
        call(guid, JSONObject().put("user", user).put("rating", rating).put("text", text).toString(), onResult)

    private fun call(guid: String, body: String?, onResult: (RatingSummary?) -> Unit) {
        Thread {
            val summary = try {
                val connection = URL("${baseUrl.trimEnd('/')}/ratings?guid=${URLEncoder.encode(guid, "UTF-8")}").openConnection() as HttpURLConnection
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Every 2xx status is parsed; for example, 201 / 100 gives 2. Other statuses give
                // null without reading the body.
                if (connection.responseCode / 100 == 2) parse(connection.inputStream.bufferedReader().use { it.readText() }) else null
            } catch (e: Exception) {
                null
            }
            // Posting to the main looper lets onResult touch views directly.
            Handler(Looper.getMainLooper()).post { onResult(summary) }
        }.start()
    }

    private fun parse(json: String): RatingSummary {
        val root = JSONObject(json)
        val comments = root.optJSONArray("comments")
        // Missing fields default to 0 or to empty strings, and a missing comments array gives an
        // empty list.
        return RatingSummary(root.optDouble("average", 0.0), root.optInt("count"), (0 until (comments?.length() ?: 0)).map {
            comments!!.getJSONObject(it).let { comment -> RatingComment(comment.optString("user"), comment.optInt("rating"), comment.optString("text")) }
        })
    }
}
