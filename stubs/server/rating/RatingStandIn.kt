/*
 * STAND-IN: the rating service of the item detail (RatingClient), which can't be had here: an endpoint of the stub
 * content server (ContentServer registers it) that keeps the ratings sent to it in memory, one list per rated guid.
 */
package stubs.server.rating

import org.json.JSONArray
import org.json.JSONObject
import stubs.server.ContentServer

/**
 * - `GET  /ratings?guid=<guid>` → `{average, count, comments:[{user, rating, text}]}`
 * - `POST /ratings?guid=<guid>` with `{user, rating (1-5), text}` adds a rating and answers as GET; a bad one → 400
 */
class RatingStandIn {

    private val ratings = mutableMapOf<String, MutableList<JSONObject>>()

    fun answer(method: String, guid: String?, body: String): ContentServer.Response = synchronized(ratings) {
        if (guid.isNullOrBlank()) return ContentServer.Response(400, "{}")
        val list = ratings.getOrPut(guid) { mutableListOf() }
        if (method == "POST") {
            val rating = runCatching { JSONObject(body) }.getOrNull()
            val stars = rating?.optInt("rating") ?: 0
            if (rating == null || stars !in 1..5) return ContentServer.Response(400, "{}")
            list.add(JSONObject().put("user", rating.optString("user").ifBlank { "anonym" }).put("rating", stars).put("text", rating.optString("text")))
        } else if (method != "GET") return ContentServer.Response(405, "{}")
        val average = if (list.isEmpty()) 0.0 else list.sumOf { it.getInt("rating") }.toDouble() / list.size
        ContentServer.Response(200, JSONObject().put("average", average).put("count", list.size).put("comments", JSONArray(list)).toString())
    }

    companion object {
        fun register(server: ContentServer) {
            val standIn = RatingStandIn()
            server.handle("/ratings") { request -> standIn.answer(request.method, request.params["guid"], request.body) }
        }
    }
}
