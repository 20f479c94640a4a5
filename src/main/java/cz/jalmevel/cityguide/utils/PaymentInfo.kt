package cz.jalmevel.cityguide.utils

import java.io.Serializable

/** A payment to be paid by a QR code (Czech "SPD" short payment descriptor). */
data class PaymentInfo(
    var account: String? = null,
    var amount: String? = null,
    var currency: String? = null,
    var message: String? = null,
    var variableSymbol: String? = null
) : Serializable {

    /** The QR payload, e.g. "SPD*1.0*ACC:CZ65...*AM:100.00*CC:CZK*MSG:Parkovne*X-VS:123". */
    fun toSpd(): String = listOfNotNull(
        "SPD*1.0",
        account?.let { "ACC:$it" },
        amount?.let { "AM:$it" },
        currency?.let { "CC:$it" },
        message?.let { "MSG:$it" },
        variableSymbol?.let { "X-VS:$it" }
    ).joinToString("*")
}

/** A payment by a premium SMS: the text to send and the number. */
data class SMSInfo(var text: String? = null, var phone: String? = null) : Serializable
