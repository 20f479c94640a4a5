/*
 * A handler that the text widget calls with each tapped link. Its boolean result tells the widget
 * whether the tap was taken here.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

/**
 * A link in an item's plain text: a link relative to the web ("/akce/1") opens at the configured
 * root url in a tab of the widget's colour; any other link is left to the text's own handling.
 */
class TabLinkClick(val widget: TextWidgetWithChromeTab) : (String, Int) -> Boolean {
    override fun invoke(url: String, position: Int): Boolean {
        if (!url.startsWith("/")) return false
        // The root url is prefixed as it stands, so "/akce/1" opens as defaultRootUrl + "/akce/1".
        // The position argument is not used.
        ChromeTabUtils.launch("${c.defaultRootUrl}$url", widget.toolbarColor)
        return true
    }
}
