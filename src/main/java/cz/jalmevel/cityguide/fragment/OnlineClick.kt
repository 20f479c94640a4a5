/*
 * Opens a detail's link in a custom tab when its button is clicked.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class OnlineClick(
    private val hostActivity: FragmentActivity,
    private val widget: BasicButtonWidget,
    private val urlString: String,
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    item: ItemFull,
    mainImage: Triple<Long, String, String?>?,
    poiItems: List<ItemFull>?
) : View.OnClickListener {
    /**
     * Always opens the URL directly in a custom tab with the section colour, with no
     * special-scheme handling and no navigator needed.
     */
    override fun onClick(view: View?) {
        // The section colour is read at click time, so a colour changed after the button was built
        // is the one used. The tab is launched from the host activity given at construction.
        ChromeTabUtils.launch(urlString, fragment.sectionColor, hostActivity)
    }
}
