/*
 * STAND-IN: the city guide server's defect and booking endpoints, added to the stub content server (ContentServer).
 * Defects: `GET /tickets.json?userId=…` lists the defects reported by a device (the data file's sample ones, then those
 * reported since the start); `POST /tickets/send` (multipart: userId, title, text, place) records a report. Booking:
 * `POST /booking/days` (cinnostId, idPolozka) answers the free days, `POST /booking/terms` (cinnostId, date, idPolozka)
 * the free times of a day, `POST /booking/send` (cinnostId, name, email, phone, date, time, idPolozka) books a time; the
 * free days and times are computed from the activity's schedule in content/booking/activities.json less the bookings
 * made since the start. Answers are content in the shape the app reads (entities with items and attributes).
 */
package stubs.server

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

/** Adds the defect and booking endpoints to this server. */
fun ContentServer.withServices(): ContentServer = apply { ServicesHandlers(this) }

class ServicesHandlers(private val server: ContentServer) {

    /** A defect report: the device's user id and the item the server made of it. */
    class Report(val userId: String, val item: Map<String, Any?>, val attributes: List<Map<String, Any?>>)

    class Booking(val cinnostId: String, val date: String, val time: String, val name: String, val email: String, val phone: String?)

    val reports: MutableList<Report> = CopyOnWriteArrayList()
    val bookings: MutableList<Booking> = CopyOnWriteArrayList()

    private val mapAdapter = Moshi.Builder().build().adapter<Map<String, Any?>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val requestDayFormat = SimpleDateFormat("dd.M.yyyy", Locale.US)

    init {
        server.handle("/tickets.json") { listTickets(it.params["userId"].orEmpty()) }
        server.handle("/tickets/send") { sendTicket(multipart(it.body)) }
        server.handle("/booking/days") { days(multipart(it.body)) }
        server.handle("/booking/terms") { terms(multipart(it.body)) }
        server.handle("/booking/send") { book(multipart(it.body)) }
    }

    private fun content(items: List<Map<String, Any?>>, attributes: List<Map<String, Any?>>) =
            ContentServer.Response(200, mapAdapter.toJson(mapOf("entities" to mapOf("item" to items, "attribute" to attributes))))

    private fun error(status: Int, message: String) = ContentServer.Response(status, mapAdapter.toJson(mapOf("error" to message)))

    @Suppress("UNCHECKED_CAST")
    private fun listTickets(userId: String): ContentServer.Response {
        if (userId.isBlank()) return content(listOf(), listOf())
        val entities = server.dataFile("tickets.json@userId=$userId")?.let { mapAdapter.fromJson(it)?.get("entities") as? Map<String, Any?> }
        val own = reports.filter { it.userId == userId }
        return content((entities?.get("item") as? List<Map<String, Any?>>).orEmpty() + own.map { it.item },
                (entities?.get("attribute") as? List<Map<String, Any?>>).orEmpty() + own.flatMap { it.attributes })
    }

    private fun sendTicket(parts: Map<String, String>): ContentServer.Response {
        val title = parts["title"]
        if (title.isNullOrBlank()) return error(400, "title missing")
        val guid = 9000L + reports.size
        val item = mapOf("guid" to guid, "section" to 4, "type" to 7, "title" to title, "text" to parts["text"].orEmpty(),
                "place" to parts["place"].orEmpty(), "releaseDate" to isoFormat.format(java.util.Date()))
        val state = mapOf("guid" to guid, "attributeItem" to guid, "type" to 1, "value" to "Přijato")
        reports.add(Report(parts["userId"].orEmpty(), item, listOf(state)))
        return content(listOf(item), listOf(state))
    }

    /** The activity's schedule: how many days ahead it can be booked, on which weekdays (1 = Monday) and at which times. */
    private class Schedule(val daysAhead: Int, val weekdays: List<Int>, val terms: List<String>)

    @Suppress("UNCHECKED_CAST")
    private fun schedule(cinnostId: String?): Schedule? {
        val all = server.dataFile("booking/activities.json")?.let { mapAdapter.fromJson(it) } ?: return null
        val one = all[cinnostId ?: return null] as? Map<String, Any?> ?: return null
        return Schedule((one["daysAhead"] as Number).toInt(), (one["weekdays"] as List<Number>).map { it.toInt() },
                one["terms"] as List<String>)
    }

    private fun freeTerms(cinnostId: String, schedule: Schedule, day: java.util.Date): List<String> {
        val key = dayFormat.format(day)
        val booked = bookings.filter { it.cinnostId == cinnostId && it.date == key }.map { it.time }
        return schedule.terms - booked.toSet()
    }

    private fun days(parts: Map<String, String>): ContentServer.Response {
        val cinnostId = parts["cinnostId"].orEmpty()
        val schedule = schedule(cinnostId) ?: return content(listOf(), listOf())
        val calendar = Calendar.getInstance()
        val days = (1..schedule.daysAhead).mapNotNull {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            val weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
            calendar.time.takeIf { weekday in schedule.weekdays && freeTerms(cinnostId, schedule, it).isNotEmpty() }
        }
        return content(listOf(), days.mapIndexed { i, day -> attribute(i, parts["idPolozka"], 21, dayFormat.format(day)) })
    }

    private fun terms(parts: Map<String, String>): ContentServer.Response {
        val cinnostId = parts["cinnostId"].orEmpty()
        val schedule = schedule(cinnostId) ?: return content(listOf(), listOf())
        val day = parts["date"]?.let { runCatching { requestDayFormat.parse(it) }.getOrNull() } ?: return error(400, "bad date")
        return content(listOf(), freeTerms(cinnostId, schedule, day).mapIndexed { i, time -> attribute(i, parts["idPolozka"], 22, time) })
    }

    private fun book(parts: Map<String, String>): ContentServer.Response {
        val cinnostId = parts["cinnostId"].orEmpty()
        val schedule = schedule(cinnostId) ?: return error(404, "no such activity")
        val day = parts["date"]?.let { runCatching { requestDayFormat.parse(it) }.getOrNull() } ?: return error(400, "bad date")
        val time = parts["time"].orEmpty()
        val name = parts["name"].orEmpty()
        val email = parts["email"].orEmpty()
        if (name.isBlank() || !email.contains('@')) return error(400, "name or e-mail missing")
        if (time !in freeTerms(cinnostId, schedule, day)) return error(409, "the time is not free")
        bookings.add(Booking(cinnostId, dayFormat.format(day), time, name, email, parts["phone"]))
        return content(listOf(), listOf())
    }

    private fun attribute(index: Int, item: String?, type: Int, value: String) =
            mapOf("guid" to index + 1, "attributeItem" to (item?.toLongOrNull() ?: 0), "type" to type, "value" to value)

    /** The parts of a multipart/form-data body, by name. */
    private fun multipart(body: String): Map<String, String> {
        val boundary = body.lineSequence().firstOrNull()?.trim()?.takeIf { it.startsWith("--") } ?: return mapOf()
        return body.split(boundary).mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n", "").removeSuffix("\r\n")
        }.toMap()
    }
}
