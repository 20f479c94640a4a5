/*
 * STAND-IN: the city guide's content server ("preparator"), a small HTTP server on this machine that serves a
 * sample city from the data files under stubs/server/content/. Compiled with the tests; started in-process by the
 * tests and by the start command (StartApp), or on its own: `ContentServer.main(arrayOf(port))`.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The stub content server.
 *
 * Files: a GET of `/<path>?<query>` answers the file `content/<path>@<query>` if there is one, else `content/<path>`
 * (404 if neither exists). In the served text `$BASE_URL` stands for the server's own address (e.g.
 * `http://localhost:34567`), so the files can link to each other. Content (`content.json`, the stacks under `stack/`)
 * is JSON in the shape that `CityguidePreparatorResponse` reads: `{"config": {…}, "entities": {"section": […],
 * "item": […], "attribute": […], "control": […], "option": […], "date": […], "contact": […]}}`, each entity pointing at
 * its owner by guid (`item.section`, `attribute.attributeItem`, `control.controlSection`, `option.optionControl`,
 * `date.dateItem`, `contact.contactItem`).
 *
 * To add data, put a file under `content/` (its path is its address). To add an endpoint that does more than serve a
 * file (a POST, a search …), register a handler for its path, before or after the start:
 * ```
 * server.handle("/booking/days") { request -> Response(200, dataFile("booking/days.json")) }
 * ```
 * A handler gets the [Request] (method, path, query and form parameters, body) and returns a [Response]; it may read
 * the data files with [dataFile]. A path can be set as unavailable with [fail] (the server then answers 503 there).
 */
class ContentServer(val contentDir: File = defaultContentDir()) {

    /** A request: the path without the query, the query's and the url-encoded form's parameters, the raw body. */
    class Request(val method: String, val path: String, val query: String?, val params: Map<String, String>, val body: String)

    class Response(val status: Int, val body: String, val contentType: String = "application/json; charset=utf-8")

    private val handlers = LinkedHashMap<String, (Request) -> Response>()
    private val failing = HashSet<String>()
    private var server: HttpServer? = null

    init {
        // The defect and booking endpoints
        withServices()
    }

    /** The requests received so far, as `METHOD /path?query`. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** The server's address, e.g. `http://localhost:34567`. */
    val baseUrl: String get() = "http://localhost:${server!!.address.port}"

    /** The address of the main content. */
    val contentUrl: String get() = "$baseUrl/content.json"

    /** Answers the requests of [path] with [handler] instead of a data file. */
    fun handle(path: String, handler: (Request) -> Response) = apply { handlers[path] = handler }

    init {
        stubs.server.rating.RatingStandIn.register(this)
    }

    /** Makes [path] answer 503 (for the "server unavailable" paths). */
    fun fail(path: String) = apply { failing.add(path) }

    /** The text of a data file, with `$BASE_URL` replaced; null if there's no such file. */
    fun dataFile(path: String): String? =
        File(contentDir, path.removePrefix("/")).takeIf { it.isFile && it.canonicalPath.startsWith(contentDir.canonicalPath) }
            ?.readText()?.replace("\$BASE_URL", baseUrl)

    /** Starts on [port] (0: any free port) of the loopback interface. */
    fun start(port: Int = 0): ContentServer = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery
        requests.add("${exchange.requestMethod} $path${query?.let { "?$it" } ?: ""}")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val response = when {
            path in failing -> Response(503, "{\"error\": \"unavailable\"}")
            handlers.containsKey(path) -> handlers.getValue(path)(Request(exchange.requestMethod, path, query, params(query, body, exchange), body))
            else -> (query?.let { dataFile("$path@$it") } ?: dataFile(path))?.let { Response(200, it) }
                ?: Response(404, "{\"error\": \"not found: $path\"}")
        }
        val bytes = response.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun params(query: String?, body: String, exchange: HttpExchange): Map<String, String> {
        val form = exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true
        return listOfNotNull(query, body.takeIf { form }).flatMap { it.split('&') }.filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }

    companion object {
        /** `-Dstub.content.dir`, else stubs/server/content of the working directory (the project's root under Maven). */
        fun defaultContentDir(): File = File(System.getProperty("stub.content.dir") ?: "stubs/server/content")

        /** Runs the server on its own: the port is the first argument (default 8765, the app's default address). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ContentServer().start(args.firstOrNull()?.toIntOrNull() ?: 8765)
            println("Content server at ${server.contentUrl}")
        }
    }
}
