/*
 * Data types for MPLA card registration, parking prices and payments, plus masking of a card
 * number for display. MPLAPaymentRes is parcelled by hand. Its write and read order must stay the
 * same, and dates travel as millisecond strings. A price offer's piggyback value and index are
 * sent back in MPLAPaymentReq.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/** MPLA card registration: the page to load, or (embed/link) that no MPLA account exists yet. */
data class PermissionLinkRes(val link: String? = null, val embed: Boolean? = null)

/** A payment card paired with the MPLA account; stored whole in CityguidePrefs.mplaCard. */
data class MplaCard(val id: String? = null, val pan: String? = null)

/** The card number with all but its last four digits hidden, e.g. "**** **** **** 1111". */
@JvmName("maskedPanOf")
fun MplaCard.getMaskedPan(): String = pan.orEmpty().let { pan ->
    pan.takeLast(4).padStart(pan.length, '*').chunked(4).joinToString(" ")
}

/**
 * This is null when pan is null, whereas getMaskedPan gives "" in that case. The JvmName on the
 * function keeps it from clashing with this getter on the JVM. Masking groups from the left: a
 * 10-digit pan ending 1234 shows as "**** **12 34".
 */
val MplaCard.maskedPan: String?
    get() = pan?.let { getMaskedPan() }

/** Price offers for parking in a zone; piggyback is echoed back in the payment request. */
data class MplaPriceRes(val piggyback: String? = null, val list: MplaPriceList? = null)

/**
 * The list of price offers from a price response.
 */
data class MplaPriceList(val items: List<MplaPriceItem>? = null)

/**
 * One price offer.
 */
data class MplaPriceItem(val index: Int? = null, val from: Date? = null, val to: Date? = null, val price: String? = null, val currency: String? = null)

/**
 * The index is sent as a string.
 */
data class MPLAPaymentReq(val email: String?, val piggyback: String?, val pan: String?, val index: String?)

/**
 * The result of a payment. It is parcelled by hand so it can be passed to another screen.
 */
data class MPLAPaymentRes(
    val id: String? = null, val text: String? = null, val amount: String? = null, val currency: String? = null,
    val paidFrom: Date? = null, val paidTill: Date? = null, val status: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Seven strings are written in a fixed order. A null field is written as a null string,
        // and a date becomes its milliseconds, so 1000 becomes "1000".
        listOf(id, text, amount, currency, paidFrom?.time?.toString(), paidTill?.time?.toString(), status).forEach { parcel.writeString(it) }
    }

    /**
     * The parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<MPLAPaymentRes> {
        /**
         * The fields are read back in the same order as writeToParcel. A null string stays null,
         * and "1000" becomes Date(1000).
         */
        override fun createFromParcel(parcel: Parcel) = MPLAPaymentRes(parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString()?.let { Date(it.toLong()) }, parcel.readString()?.let { Date(it.toLong()) }, parcel.readString())

        /**
         * An array of nulls of the requested size.
         */
        override fun newArray(size: Int) = arrayOfNulls<MPLAPaymentRes>(size)
    }
}

/** The paid period of an MPLA payment. */
data class MpDates(val from: Date?, val to: Date?)

/** The MPLA server's error body, {"error": "<message>"}. */
data class MplaError(val error: String? = null)
