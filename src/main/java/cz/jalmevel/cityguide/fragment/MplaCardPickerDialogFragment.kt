/*
 * Shows a dialog that cannot be cancelled by back presses or outside taps and holds a web view.
 * The web view loads a permission link fetched from MPLARepository and watches the page's
 * navigations for a handle id. onCreateDialog inflates the layout, installs the WebViewClient
 * through setWebview, starts loadData and clears WebView cookies before building the dialog. A
 * matching redirect stores the handle id in CityguidePrefs, passes it to a parent fragment that
 * implements MplaCardPickerDialogFragmentDelegate, and closes the dialog. Failed requests close
 * the dialog and show an OK dialog instead.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.view.LiveWebView
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.visible

class MplaCardPickerDialogFragment: DialogFragment() {

	companion object {
		fun showDialog(childFragmentManager: FragmentManager) {
			val ft = childFragmentManager.beginTransaction()
			val prev = childFragmentManager.findFragmentByTag("dialog_mpla_card_picker")
			// Returns early when a dialog with this tag is already attached, so repeated calls
			// never stack a second picker.
			if (prev != null) {
				return
			}

			MplaCardPickerDialogFragment().show(ft, "dialog_mpla_card_picker")
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(requireActivity())
		// Get the layout inflater
		val inflater = requireActivity().layoutInflater
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		val view = inflater.inflate(R.layout.fragment_mpla_card_picker, null)
		setWebview(view)
		loadData(view)

		// Removes all stored WebView cookies and flushes the change to persistent storage.
		CookieManager.getInstance().removeAllCookies(null)
		CookieManager.getInstance().flush()

		// Back presses and outside taps do nothing, so the dialog closes only through the cancel
		// button, an error or a received handle id. The fragment's own flag is set too, as the
		// fragment applies it to the dialog after this.
		isCancelable = false
		return builder
			.setView(view)
			.setCancelable(false)
			.setNegativeButton(appContext.getString(cz.jalmevel.et_kutils.R.string.cancel)){ dialog: DialogInterface?, _: Int ->
				dialog?.dismiss()
			}
			.create()
	}

	/**
	 * Sizes the web view to 90% of the screen height, for example 1800 px on a 2000 px screen. It
	 * then requests the permission link using the email from FirebaseAuthUtils, or an empty string
	 * when there is none.
	 */
	fun loadData(view: View) {
		val webView: LiveWebView = view.findViewById(R.id.webView)
		val params = webView.layoutParams
		params.height = (appContext.resources.displayMetrics.heightPixels * 0.9).toInt()
		view.findViewById<LiveWebView>(R.id.webView).layoutParams = params

		MPLARepository.getPermissionLink(FirebaseAuthUtils.getEmail() ?: "", false)
		.observeOnceWhenFinished(this,
			{
				// The loading overlay is visible only while the status is LOADING and is hidden on
				// every other status.
				visible(view.findViewById<FrameLayout>(R.id.loadingFrameLayout), it.status == Status.LOADING)

				when (it.status) {
					Status.SUCCESS -> {
						// A null data object or a null link leaves the web view blank while the
						// dialog stays open.
						it.data?.link?.let { url ->
							view.findViewById<LiveWebView>(R.id.webView)?.loadUrl(url)
						}
					}
					Status.LOADING -> {
						return@observeOnceWhenFinished
					}
					Status.ERROR_CONNECTION -> {
						dialog?.dismiss()
						// When the fragment has no context any more, the dialog still closes but
						// no message is shown.
						showOkDialog(context ?: return@observeOnceWhenFinished, appContext.getString(R.string.internet_connection_error), appContext.getString(R.string.check_internet_connection))
					}
					else -> {
						dialog?.dismiss()

						// The error message is parsed as MPLA error JSON. If it yields an error
						// text, that text is shown and the generic unknown-error message below is
						// skipped.
						TypeConvertors().mplaErrorFromJson(it.message)?.error?.let { mplaError ->
							showOkDialog(context ?: return@observeOnceWhenFinished, appContext.getString(R.string.chyba), mplaError)
							return@observeOnceWhenFinished
						}

						showOkDialog(context ?: return@observeOnceWhenFinished, appContext.getString(R.string.chyba), appContext.getString(R.string.unknown_error))
					}
				}
			})
	}

	fun setWebview(view: View) {
		// Both substrings must appear anywhere in the full URL. The "link" query parameter is
		// itself parsed as a URL, and its handleid is read from it. For example, a link whose own
		// query has handleid=42 gives "42".
		view.findViewById<LiveWebView>(R.id.webView)?.webViewClient = object : WebViewClient() {
			override fun shouldOverrideUrlLoading(
				view: WebView?,
				request: WebResourceRequest?
			): Boolean {
				var link: String?

				if (request?.url.toString().contains("page.link") && request?.url.toString().contains("handleid")) {
					link = request?.url?.getQueryParameter("link")
					if (link != null) {
						link = Uri.parse(link).getQueryParameter("handleid")

						// This runs whenever a link parameter exists, so a link without handleid
						// stores null.
						CityguidePrefs.mplaHandleId = link

						if (link != null) {
							(parentFragment as? MplaCardPickerDialogFragmentDelegate)?.cardCreated(link)
						}
						dialog?.dismiss()
					}
					// Every matching URL is consumed so the web view never navigates to it.
					// Without a link parameter, the dialog stays open.
					return true
				}

				// Any other URL gets the default WebViewClient handling.
				return super.shouldOverrideUrlLoading(view, request)
			}

			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)
			}
		}
		view.findViewById<LiveWebView>(R.id.webView)?.let {
			it.settings?.javaScriptEnabled = true
		}
	}
}
