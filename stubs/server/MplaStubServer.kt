// Stand-in for the MPLA parking-payment server (the real one can't be had here), run on this machine by the tests
// and by the app's start; the app finds it through the setting `mpla_url` (MPLARepository.baseUrl).
// It keeps its accounts, cards, price offers and payments in memory:
//  GET  permission-link?email=&existing=  {link} of the card registration page; with existing=true and an account that
//                                         already has a card, a verification e-mail is recorded instead ({})
//  GET  register?email=                   the card registration page (a form)
//  POST register                          registers the card, then redirects to the return link the app watches:
//                                         <base>page.link/?link=<base>card?handleid=mpla.<card id>.<n>
//  GET  cards/<id>                        {id, pan}
//  GET  prices?place=&plate=              {piggyback, list: {items: [{index, from, to, price, currency}]}}: one offer per
//                                         hour up to the zone's limit, from the end of the plate's paid time in the zone
//  POST payments {email, piggyback, pan, index}   records the payment as "pending"
//  GET  payments/<id>                     reports it; a pending payment is settled then: "paid", or "unpaid" when the
//                                         card has expired before the parking starts
// Bad input gets 400 (unknown things 404) with the body {"error": "<message>"}.
package stubs.server

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MplaStubServer(port: Int = 0) {

    /** A parking zone: its price per started hour and the longest parking that can be paid at once. */
    class Zone(val name: String, val pricePerHour: Int, val maxHours: Int)

    class Card(val id: String, val pan: String, val expiry: Date, val email: String)
    class Offer(val from: Date, val to: Date, val price: Int)
    class Quote(val zone: String, val plate: String, val offers: List<Offer>)
    class Payment(val id: String, val zone: String, val plate: String, val offer: Offer, val card: Card, var status: String)

    val zones = mapOf("ZONA-A" to Zone("A – centrum", 40, 2), "ZONA-B" to Zone("B – širší centrum", 20, 4), "ZONA-C" to Zone("C – sídliště", 10, 8))
    val cards = linkedMapOf<String, Card>()
    val quotes = hashMapOf<String, Quote>()
    val payments = linkedMapOf<String, Payment>()
    val verificationMails = mutableListOf<String>()
    /** The end of the paid parking of each "zone|plate". */
    val paidTill = hashMapOf<String, Date>()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val moshi = Moshi.Builder().build()
    private val json = moshi.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private fun dateText(date: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(date)
    private var counter = 0

    val url: String get() = "http://localhost:${server.address.port}/mpla/"

    init {
        server.createContext("/mpla/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, mapOf("error" to "Chyba serveru: ${e.message}"))
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private class BadInput(val code: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/mpla/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = params(exchange.requestURI.rawQuery) + if (exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")) params(body) else emptyMap()
        try {
            when {
                path == "permission-link" -> permissionLink(exchange, query)
                path == "register" && exchange.requestMethod == "GET" -> page(exchange, 200, registrationPage(query["email"].orEmpty(), null))
                path == "register" -> register(exchange, query)
                path.startsWith("cards/") -> reply(exchange, 200, cardJson(cards[path.removePrefix("cards/")] ?: throw BadInput(404, "Karta neexistuje")))
                path == "prices" -> prices(exchange, query)
                path == "payments" && exchange.requestMethod == "POST" -> pay(exchange, json.fromJson(body) ?: throw BadInput(400, "Chybí tělo požadavku"))
                path.startsWith("payments/") -> report(exchange, payments[path.removePrefix("payments/")] ?: throw BadInput(404, "Platba neexistuje"))
                else -> throw BadInput(404, "Neznámý požadavek")
            }
        } catch (e: BadInput) {
            reply(exchange, e.code, mapOf("error" to e.message))
        }
    }

    private fun permissionLink(exchange: HttpExchange, query: Map<String, String>) {
        val email = query["email"].orEmpty()
        if (email.isBlank()) throw BadInput(400, "Chybí e-mailová adresa")
        val link = url + "register?email=" + URLEncoder.encode(email, "UTF-8")
        when {
            query["existing"] != "true" -> reply(exchange, 200, mapOf("link" to link))
            cards.values.none { it.email == email } -> reply(exchange, 200, mapOf("embed" to true, "link" to link))
            else -> { verificationMails.add(email); reply(exchange, 200, emptyMap()) }
        }
    }

    private fun register(exchange: HttpExchange, form: Map<String, String>) {
        val email = form["email"].orEmpty()
        val pan = form["pan"].orEmpty().filter { it.isDigit() }
        val expiry = Regex("""(\d{2})/(\d{2})""").matchEntire(form["expiry"].orEmpty().trim())?.let { m ->
            Calendar.getInstance().apply { clear(); set(2000 + m.groupValues[2].toInt(), m.groupValues[1].toInt(), 1) }.time
        }
        val error = when {
            pan.length !in 13..19 -> "Číslo karty musí mít 13 až 19 číslic."
            expiry == null || form["expiry"]!!.take(2).toInt() !in 1..12 -> "Platnost zadejte jako MM/RR."
            else -> null
        }
        if (error != null) return page(exchange, 400, registrationPage(email, error))
        val card = Card("c${++counter}", pan, expiry!!, email)
        cards[card.id] = card
        val returnLink = url + "card?handleid=" + URLEncoder.encode("mpla.${card.id}.$counter", "UTF-8")
        exchange.responseHeaders.add("Location", url + "page.link/?link=" + URLEncoder.encode(returnLink, "UTF-8"))
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    private fun prices(exchange: HttpExchange, query: Map<String, String>) {
        val zone = zones[query["place"].orEmpty()] ?: throw BadInput(404, "Neznámá parkovací zóna")
        val plate = query["plate"].orEmpty().uppercase().filter { !it.isWhitespace() }
        if (!plate.matches(Regex("[A-Z0-9]{5,8}"))) throw BadInput(400, "Neplatná RZ vozidla")
        val now = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.MINUTE, 1) }.time
        val from = paidTill["${query["place"]}|$plate"]?.takeIf { it.after(now) } ?: now
        val offers = (1..zone.maxHours).map { hours -> Offer(from, Date(from.time + hours * 3_600_000L), hours * zone.pricePerHour) }
        val piggyback = "q${++counter}"
        quotes[piggyback] = Quote(query["place"]!!, plate, offers)
        reply(exchange, 200, mapOf("piggyback" to piggyback, "list" to mapOf("items" to offers.mapIndexed { i, offer ->
            mapOf("index" to i, "from" to dateText(offer.from), "to" to dateText(offer.to), "price" to offer.price.toString(), "currency" to "CZK")
        })))
    }

    private fun pay(exchange: HttpExchange, request: Map<String, Any?>) {
        val quote = quotes[request["piggyback"]] ?: throw BadInput(400, "Cenová nabídka vypršela, načtěte ji znovu")
        val offer = (request["index"] as? String)?.toIntOrNull()?.let { quote.offers.getOrNull(it) } ?: throw BadInput(400, "Neplatná položka nabídky")
        val card = cards.values.firstOrNull { it.pan == request["pan"] } ?: throw BadInput(400, "Neznámá MPLA karta")
        if (card.email != request["email"]) throw BadInput(403, "Karta patří jinému účtu")
        quotes.remove(request["piggyback"])
        val payment = Payment("p${++counter}", quote.zone, quote.plate, offer, card, "pending")
        payments[payment.id] = payment
        reply(exchange, 200, paymentJson(payment))
    }

    private fun report(exchange: HttpExchange, payment: Payment) {
        if (payment.status == "pending") {
            payment.status = if (payment.card.expiry.after(payment.offer.from)) "paid" else "unpaid"
            if (payment.status == "paid") paidTill["${payment.zone}|${payment.plate}"] = payment.offer.to
        }
        reply(exchange, 200, paymentJson(payment))
    }

    private fun cardJson(card: Card) = mapOf("id" to card.id, "pan" to card.pan)

    private fun paymentJson(p: Payment) = mapOf("id" to p.id, "text" to "Parkování vozidla ${p.plate} v zóně ${zones[p.zone]?.name}",
        "amount" to p.offer.price.toString(), "currency" to "CZK", "paidFrom" to dateText(p.offer.from), "paidTill" to dateText(p.offer.to), "status" to p.status)

    private fun registrationPage(email: String, error: String?) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>MPLA – registrace karty</title></head><body>
<h1>Registrace platební karty MPLA</h1>${error?.let { "\n<p style=\"color:#cb2020\">$it</p>" } ?: ""}
<form method="post" action="${url}register">
<input type="hidden" name="email" value="${email.replace("\"", "&quot;")}">
<label>Číslo karty <input name="pan" inputmode="numeric"></label>
<label>Platnost (MM/RR) <input name="expiry"></label>
<button type="submit">Registrovat kartu</button>
</form></body></html>"""

    private fun params(text: String?) = text.orEmpty().split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun page(exchange: HttpExchange, code: Int, html: String) = send(exchange, code, "text/html; charset=utf-8", html)

    private fun reply(exchange: HttpExchange, code: Int, body: Map<String, Any?>) = send(exchange, code, "application/json; charset=utf-8", json.toJson(body))

    private fun send(exchange: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
