package stubs.server.marketplace

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong

/**
 * STAND-IN: the marketplace server of the app (MPItemsRepository), which can't be had here. A small HTTP server on
 * this machine that keeps the sections (their field and category configuration), items, their images and
 * attachments, and comments in memory, loaded from [dataFile] (stubs/server/marketplace/marketplace.json).
 *
 * - `GET  /sections/<slug>/items[?user=<device id>]` → `{items, basicConf, filterConf}` (with `user`, only that user's items)
 * - `GET  /items/<id>/comments` → `{comments:[{id, text, updateDate}]}`
 * - `POST /items` (header `User-Id`: the creator) and `PUT /items/<id>`: the item as JSON, images and attachments
 *   either new `{data: <base64>, name}` or kept `{id, name, url}` → `{item}`; on `PUT` an empty parent slug keeps the item's section
 * - `DELETE /items/<id>` → `{item}`
 * - `GET  /files/<id>/<name>`: a stored image or attachment
 *
 * Bad input gets a non-2xx status and `{errorCode, message}`: 1 not JSON, 2 unknown section, 3 a required field
 * missing, 4 unknown category, 5 a file that isn't base64 or isn't the item's, 6 unknown item, 7 not the creator's item.
 *
 * Start: `MarketplaceStubServer().start(port)` (0 = any free port); `url` is its base url, which the app's setting
 * `mp_api_url` (or `MPItemsRepository.baseUrl`) points at.
 */
class MarketplaceStubServer(dataFile: File = File("stubs/server/marketplace/marketplace.json")) {

    private val moshi = Moshi.Builder().build()
    private val mapAdapter = moshi.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val data: MutableMap<String, Any?> = mapAdapter.fromJson(dataFile.readText())!!.toMutableMap()
    private val sections = (data["sections"] as List<Map<String, Any?>>).associateBy { it["slug"] as String }
    private val items = (data["items"] as List<Map<String, Any?>>).map { it.toMutableMap() }.toMutableList()
    private val comments = data["comments"] as List<Map<String, Any?>>
    private val files = HashMap<Long, ByteArray>()
    private val ids = AtomicLong(1000)
    private var server: HttpServer? = null
    lateinit var url: String

    fun start(port: Int = 0): MarketplaceStubServer {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        url = "http://localhost:${server!!.address.port}/"
        return this
    }

    fun stop() = server?.stop(0)

    private class Bad(val status: Int, val code: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.query?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=') }.orEmpty()
        val answer: Any? = try {
            when {
                exchange.requestMethod == "GET" && path.size == 3 && path[0] == "sections" && path[2] == "items" -> {
                    val section = sections[path[1]] ?: throw Bad(404, 2, "Neznámá sekce ${path[1]}")
                    val user = query["user"]
                    mapOf("items" to items.filter { it.slug() == path[1] && (user == null || it["creator"] == user) },
                        "basicConf" to section["basicConf"], "filterConf" to section["filterConf"])
                }
                exchange.requestMethod == "GET" && path.size == 3 && path[0] == "items" && path[2] == "comments" ->
                    mapOf("comments" to comments.filter { (it["itemId"] as Number).toLong() == path[1].toLongOrNull() }
                        .map { it - "itemId" })
                exchange.requestMethod == "GET" && path.size == 3 && path[0] == "files" -> {
                    val bytes = files[path[1].toLongOrNull()] ?: throw Bad(404, 6, "Neznámý soubor")
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                    return
                }
                exchange.requestMethod == "POST" && path == listOf("items") ->
                    mapOf("item" to save(null, read(exchange), exchange.requestHeaders.getFirst("User-Id")))
                exchange.requestMethod == "PUT" && path.size == 2 && path[0] == "items" ->
                    mapOf("item" to save(find(path[1], exchange), read(exchange), null))
                exchange.requestMethod == "DELETE" && path.size == 2 && path[0] == "items" ->
                    mapOf("item" to find(path[1], exchange).also { items.remove(it) })
                else -> throw Bad(404, 0, "Neznámá cesta")
            }
        } catch (bad: Bad) {
            exchange.reply(bad.status, mapOf("errorCode" to bad.code, "message" to bad.message))
            return
        }
        exchange.reply(200, answer)
    }

    private fun HttpExchange.reply(status: Int, body: Any?) {
        val bytes = mapAdapter.toJson(body as Map<String, Any?>).toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun read(exchange: HttpExchange): Map<String, Any?> = try {
        mapAdapter.fromJson(exchange.requestBody.readBytes().decodeToString())!!
    } catch (e: Exception) {
        throw Bad(400, 1, "Neplatný JSON")
    }

    private fun Map<String, Any?>.slug() = (this["parent"] as? Map<*, *>)?.get("slug") as? String

    private fun find(id: String, exchange: HttpExchange): MutableMap<String, Any?> {
        val item = items.firstOrNull { (it["id"] as Number).toLong() == id.toLongOrNull() } ?: throw Bad(404, 6, "Neznámá položka $id")
        if (item["creator"] != exchange.requestHeaders.getFirst("User-Id")) throw Bad(403, 7, "Položka patří jinému uživateli")
        return item
    }

    /** Checks the sent item against its section, stores its new files and keeps the item (new when [old] is null). */
    private fun save(old: MutableMap<String, Any?>?, sent: Map<String, Any?>, creator: String?): Map<String, Any?> {
        val slug = sent.slug().takeUnless { it.isNullOrEmpty() } ?: old?.slug()
        val section = sections[slug] ?: throw Bad(404, 2, "Neznámá sekce $slug")
        val basic = section["basicConf"] as Map<String, Any?>
        val fields = mapOf("TITLE" to "title", "DESCRIPTION" to "text", "CATEGORIES" to "categories", "PRICE" to "price",
            "WHERE" to "location", "GALLERY" to "images", "GPX_FILE" to "attachments", "CONTACTS" to "contacts")
        (basic["requiredParams"] as List<String>).forEach { param ->
            val value = sent[fields[param]]
            if (value == null || value == "" || (value is List<*> && value.isEmpty())) throw Bad(422, 3, "Chybí ${fields[param]}")
        }
        val known = ((section["filterConf"] as Map<String, Any?>)["categories"] as List<Map<String, Any?>>).flatMap { group ->
            listOf(group["main"]) + (group["subCategories"] as? List<*>).orEmpty()
        }.map { (it as Map<*, *>)["id"] }
        (sent["categories"] as? List<*>)?.firstOrNull { it !in known }?.let { throw Bad(422, 4, "Neznámá kategorie $it") }
        val item = (old ?: mutableMapOf<String, Any?>("id" to ids.incrementAndGet(), "creator" to creator))
        item.putAll(sent - listOf("id", "creator", "parent", "images", "attachments"))
        item["parent"] = mapOf("slug" to slug)
        item["images"] = files(sent["images"], old?.get("images"))
        item["attachments"] = files(sent["attachments"], old?.get("attachments"))
        if (old == null) items.add(item)
        return item
    }

    private fun files(sent: Any?, old: Any?): List<Map<String, Any?>> = (sent as? List<Map<String, Any?>>).orEmpty().map { file ->
        val data = file["data"] as? String
        if (data == null) {
            (old as? List<Map<String, Any?>>)?.firstOrNull { (it["id"] as? Number)?.toLong() == (file["id"] as? Number)?.toLong() } ?: throw Bad(422, 5, "Soubor ${file["id"]} k položce nepatří")
        } else {
            val id = ids.incrementAndGet()
            files[id] = try { Base64.getDecoder().decode(data) } catch (e: IllegalArgumentException) { throw Bad(422, 5, "Soubor ${file["name"]} není base64") }
            mapOf("id" to id, "name" to file["name"], "url" to "${url}files/$id/${file["name"]}")
        }
    }
}
