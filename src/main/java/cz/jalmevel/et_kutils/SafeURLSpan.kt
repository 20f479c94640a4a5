/*
 * Replaces the default link click with a chain: an optional caller hook runs first, then tel: and
 * mailto: links become intents, and any other URL goes to ChromeTabUtils.launch with the toolbar
 * color. Any throwable that escapes the chain shows a failure toast.
 */
package cz.jalmevel.et_kutils

import android.text.style.URLSpan
import android.view.View
import android.widget.Toast

/**
 *
 * @param onLinkClick function which receives url and color of toolbar and returns true if click was handled by this function
 */
class SafeURLSpan(url: String, val toolbarColor: Int, val onLinkClick: ((String, Int) -> Boolean)? = null) : URLSpan(url) {

    override fun onClick(widget: View) {
        try{
            if (onLinkClick != null && onLinkClick.invoke(url, toolbarColor)){
                return
            }

            if (url.startsWith("tel:")){
                try{
                    // substring(4) drops the tel: prefix; a failure here shows an invalid-number
                    // toast instead of the generic one.
                    val phoneNumber = url.substring(4)
                    IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(phoneNumber))
                }
                catch (e: Throwable){
                    Toast.makeText(appContext, appContext.getString(R.string.invalid_number_kutils), Toast.LENGTH_SHORT).show()
                }
            }
            else if (url.startsWith("mailto:")){
                try{
                    // Drops the seven-character mailto: prefix; exceptions here are swallowed
                    // without a toast.
                    val addresses = url.substring(7)
                    IntentUtils.startSafe(appContext, IntentUtils.sendEmail(addresses))
                }
                catch (e: Exception){
                    //do nothing
                }
            }
            else{
                ChromeTabUtils.launch(url, toolbarColor)
            }
        }
        catch (t: Throwable){
            Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_target_kutils), Toast.LENGTH_SHORT).show()
        }

    }
}
