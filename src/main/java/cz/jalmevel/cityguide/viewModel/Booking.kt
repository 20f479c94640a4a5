/*
 * Holds the booking form's entries as mutable fields, which isAllSetAndValid checks together.
 */
package cz.jalmevel.cityguide.viewModel

import android.util.Patterns
import cz.jalmevel.cityguide.c
import java.util.Date

/**
 * What the booking form holds: who books (name, e-mail, phone) and the day and time picked.
 */
class Booking {
    var name = ""
    var email = ""
    var phone = ""
    /**
     * Starts as the moment the Booking is created, so it is always set; of the day and time, only
     * the time can be missing.
     */
    var date = Date()
    var time = ""

    /**
     * A name, a valid e-mail, a valid phone (or none when it isn't required) and a time of the picked day.
     */
    fun isAllSetAndValid(): Boolean = name.isNotBlank() &&
            Patterns.EMAIL_ADDRESS.matcher(email).matches() &&
            (if (phone.isBlank()) !c.bookingPhoneRequired else Patterns.PHONE.matcher(phone).matches()) &&
            time.isNotBlank()
}
