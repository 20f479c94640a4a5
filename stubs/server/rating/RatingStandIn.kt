// Stand-in for the rating service that the item detail calls (RatingClient): it keeps the ratings
// sent to it in memory, one list per rated guid, and answers each guid's average, count and comments.
package rating

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

/** GET /ratings/{guid} → {"average", "count", "comments": [{"user", "rating", "text"}]}; POST the same path with {"user", "rating", "text"} adds one. */
class RatingStandIn : HttpHandler {

    private val ratings = mutableMapOf<String, MutableList<JSONObject>>()

    fun answer(method: String, path: String, body: String): Pair<Int, String> {
        val guid = URLDecoder.decode(path.substringAfter("/ratings/", "").trim('/'), "UTF-8")
        if (guid.isEmpty()) return 404 to "{}"
        val list = synchronized(ratings) { ratings.getOrPut(guid) { mutableListOf() } }
        if (method == "POST") {
            val rating = try { JSONObject(body) } catch (e: Exception) { return 400 to "{}" }
            val stars = rating.optInt("rating")
            if (stars !in 1..5) return 400 to "{}"
            synchronized(list) { list.add(JSONObject().put("user", rating.optString("user").ifBlank { "anonym" }).put("rating", stars).put("text", rating.optString("text"))) }
        } else if (method != "GET") return 405 to "{}"
        return synchronized(list) {
            200 to JSONObject()
                .put("average", if (list.isEmpty()) 0.0 else list.sumOf { it.getInt("rating") }.toDouble() / list.size)
                .put("count", list.size)
                .put("comments", JSONArray(list))
                .toString()
        }
    }

    override fun handle(exchange: HttpExchange) {
        val (code, json) = answer(exchange.requestMethod, exchange.requestURI.rawPath, exchange.requestBody.bufferedReader().use { it.readText() })
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
