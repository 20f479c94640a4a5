/*
 * Opens a PDF attachment outside the app through a browse intent.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.absolutizeUrlIfConfigured
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.notBlank

/** A PDF attachment: opened by the device's browser or PDF viewer, which can show it (a custom tab can't). */
class AttachmentWebClick(val attr: Attribute) : () -> Unit {
    override fun invoke() {
        // A missing or blank URL does nothing; otherwise the absolutized URL goes to a browse
        // intent started from the application context.
        notBlank(attr.url)?.absolutizeUrlIfConfigured()?.let { IntentUtils.startSafe(appContext, IntentUtils.browseURL(it)) }
    }
}
