/*
 * Builds tap handlers for a business card as lambdas that do nothing until invoked. Each captures
 * its arguments when built and runs its effect only when tapped. For example, the web action reads
 * the widget's tint when tapped, so a tint set after the action was built still applies.
 */
package cz.jalmevel.cityguide.widget

import android.content.Intent
import android.net.Uri
import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

/** What to do when a business card's photo fails to load (show the initials or the icon instead), posted to the view. */
fun View.postedAction(action: () -> Unit): () -> Unit = { post { action() } }

/** Shows the place on a map app; nothing without both coordinates. */
fun mapAction(lat: Double?, lon: Double?): () -> Unit = { if (lat != null && lon != null) MapOpener(lat, lon) }

/**
 * The number goes through IntentUtils.callPhoneNumber, and the resulting intent is started with
 * IntentUtils.startSafe on appContext.
 */
fun phoneAction(phone: String): () -> Unit = { IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(phone)) }

/**
 * ACTION_SENDTO with a mailto: URI is answered only by apps that handle that scheme; the address
 * is appended to the URI exactly as given.
 */
fun emailAction(email: String): () -> Unit = { IntentUtils.startSafe(appContext, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }

/** Opens the card's web in a tab of the card's colour. */
fun wwwAction(url: String, view: View, widget: BusinessCardWidget): () -> Unit = {
    ChromeTabUtils.launch(url, widget.tintColor ?: view.context.getETColor(R.color.primaryEtColor))
}

/** Pads a view by one value (all sides) or four (left, top, right, bottom), in dp. */
fun View.setPadding(inset: List<Int>) = setPadding(this, inset)
