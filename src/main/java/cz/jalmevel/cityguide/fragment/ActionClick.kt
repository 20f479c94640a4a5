/*
 * Handles a tap on an action button. The URL goes first to SchemeHandler, which may route it
 * through the fragment's navigator; otherwise it opens in a browser tab.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class ActionClick(
    private val hostActivity: FragmentActivity,
    private val urlString: String,
    private val attr: Attribute,
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    item: ItemFull,
    mainImage: Triple<Long, String, String?>?,
    poiItems: List<ItemFull>?
) : View.OnClickListener {

    /**
     * The navigator is read at tap time, not at construction, so a fragment that gains one later
     * still routes the link.
     */
    override fun onClick(view: View?) {
        // Without a navigator nothing happens, not even the browser fallback.
        val navigator = fragment.navigator ?: return
        // Parsed once for the special-scheme check; the tab fallback still gets the original
        // string.
        val parsedUrl = SchemeHandler.parseUrl(urlString)
        // Special schemes go to the navigator. Only when none is handled is the unparsed string
        // opened in a custom tab tinted with the section colour.
        if (!SchemeHandler.handleSpecials(parsedUrl, navigator)) {
            ChromeTabUtils.launch(urlString, fragment.sectionColor, hostActivity)
        }
    }
}
