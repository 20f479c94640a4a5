package stubs.server.rating

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * STAND-IN: the rating service of the item detail (RatingClient), which can't be had here. A small HTTP server on this
 * machine that keeps the ratings sent to it in memory, one list per rated guid.
 *
 * - `GET  /ratings/<guid>` → `{average, count, comments:[{user, rating, text}]}`
 * - `POST /ratings/<guid>` with `{user, rating (1-5), text}` adds a rating and answers as GET; another rating → 400
 *
 * Start: `RatingStubServer().start(port)` (0 = any free port); `url` is its base url, which the app's setting
 * `rating_url` (or `RatingClient.baseUrl`) points at.
 */
class RatingStubServer {

    private val ratings = mutableMapOf<String, MutableList<JSONObject>>()
    private var server: HttpServer? = null
    lateinit var url: String

    fun start(port: Int = 0): RatingStubServer {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/ratings/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        url = "http://localhost:${server!!.address.port}/"
        return this
    }

    fun stop() = server?.stop(0)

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

    private fun handle(exchange: HttpExchange) {
        val (code, json) = answer(exchange.requestMethod, exchange.requestURI.rawPath, exchange.requestBody.bufferedReader().use { it.readText() })
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
