package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPLAPaymentReq
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.model.MplaPriceRes
import cz.jalmevel.cityguide.model.PermissionLinkRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The MPLA parking-payment server, over HTTP with JSON bodies. Each call emits LOADING, then SUCCESS with the
 * parsed body, ERROR_CONNECTION when the server can't be reached, ERROR_AUTHORIZATION for 401/403, or ERROR with
 * the raw error body ({"error": "…"}) as the message. The server's address is the setting `mpla_url`.
 */
object MPLARepository {

    var baseUrl: String = appContext.getString(R.string.mpla_url)

    /** Dates travel as ISO 8601 with the zone offset, e.g. 2026-12-15T10:00:00+01:00. */
    private object DateAdapter {
        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        @ToJson fun toJson(date: Date): String = format().format(date)
        @FromJson fun fromJson(text: String): Date = format().parse(text)!!
    }

    val moshi: Moshi = Moshi.Builder().add(DateAdapter).addLast(KotlinJsonAdapterFactory()).build()
    private val executor = Executors.newCachedThreadPool()

    private fun q(value: String) = URLEncoder.encode(value, "UTF-8")

    fun getPermissionLink(email: String, existingAccount: Boolean): LiveData<Resource<PermissionLinkRes>> =
        call("permission-link?email=${q(email)}&existing=$existingAccount", PermissionLinkRes::class.java)

    fun getCard(cardId: String): LiveData<Resource<MplaCard>>? = call("cards/${q(cardId)}", MplaCard::class.java)

    fun getPriceOnStreet(place: String, plate: String): LiveData<Resource<MplaPriceRes>> =
        call("prices?place=${q(place)}&plate=${q(plate)}", MplaPriceRes::class.java)

    fun processMplaPayment(req: MPLAPaymentReq): LiveData<Resource<MPLAPaymentRes>> =
        call("payments", MPLAPaymentRes::class.java, moshi.adapter(MPLAPaymentReq::class.java).toJson(req))

    fun getMplaPayment(paymentId: String): LiveData<Resource<MPLAPaymentRes>> = call("payments/${q(paymentId)}", MPLAPaymentRes::class.java)

    private fun <T> call(path: String, type: Class<T>, body: String? = null): LiveData<Resource<T>> {
        val result = MutableLiveData<Resource<T>>(Resource(Status.LOADING, null, null))
        executor.execute {
            result.postValue(try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                val text = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }
                when (code) {
                    in 200..299 -> Resource(Status.SUCCESS, text?.let { moshi.adapter(type).fromJson(it) }, null)
                    401, 403 -> Resource(Status.ERROR_AUTHORIZATION, null, text)
                    else -> Resource(Status.ERROR, null, text)
                }
            } catch (e: IOException) {
                Resource(Status.ERROR_CONNECTION, null, e.message)
            })
        }
        return result
    }
}
