package cz.jalmevel.cityguide.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The web view of the MPLA card registration page (fragment_mpla_card_picker). */
class LiveWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
