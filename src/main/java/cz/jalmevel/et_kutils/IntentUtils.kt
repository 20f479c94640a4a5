/*
 * Builds intents for the phone's dialer, mail, SMS, browser, map and file picker, and starts them
 * through startSafe. startSafe catches ActivityNotFoundException, so a missing target app gives a
 * toast instead of a crash. Each builder adds FLAG_ACTIVITY_NEW_TASK, so the intent can also be
 * started from a context that is not an activity.
 */
package cz.jalmevel.et_kutils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Intents for the phone's own apps; each can be started from the application context. */
object IntentUtils {
    /** Starts [intent]; when no app takes it, a toast says so. */
    fun startSafe(context: Context, intent: Intent) {
        try {
            // NEW_TASK is added here again, so intents built elsewhere can also be started from
            // the application context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.failed_to_open_target_kutils), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; trim drops stray spaces, so "
     * 123 " becomes "tel:123".
     */
    fun callPhoneNumber(number: String) = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim()))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * A null address gives a bare "mailto:", which opens the mail app with an empty recipient.
     */
    fun sendEmail(address: String?) = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address ?: "")))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun sendSms(text: String, phone: String) = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
        .putExtra("sms_body", text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun browseURL(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Uri.encode keeps spaces and parentheses in the label from breaking the query; for example
     * lat 50.0, lon 14.4 and label "A B" give "geo:50.0,14.4?q=50.0,14.4(A%20B)".
     */
    fun showOnMap(lat: Double, lon: Double, label: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(label)})"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Picks a GPX (or any) file. */
    fun selectGpx() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
}
