/*
 * Adds a map button for a detail item to a widget list model each time it is called with a
 * position. A click on the button asks the detail fragment to show the map with the item's title
 * and the item.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class MapButtonAction(
    private val model: MyDynamicWidgetListModel,
    private val isGpxSet: Boolean,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Triple<Long, String, String?>?,
    private val poiItems: List<ItemFull>?
) : Function2<Double, Double, Unit> {
    /**
     * Both coordinate arguments are ignored, and each call appends another map button to the model.
     */
    override fun invoke(longitude: Double, latitude: Double) {
        // Skips the button only for a present but empty place
        if (isGpxSet && item.place?.isNotEmpty() == false)
            return

        // The place is compared with the title before trimming, so place " Old Town " with title
        // "Old Town" still yields "Old Town". A null or blank place falls back to the generic
        // text.
        val btnText = if (item.place != null && !item.place!!.isBlank() && item.place != item.title) item.place!!.trim() else appContext.getString(R.string.show_on_map)
        // The title is taken when the button is built. A null title falls back to
        // R.string.target_kutils.
        val title = item.title ?: appContext.getString(R.string.target_kutils)
        model.add(W.basicButtonWidget().apply {
            iconUrl = "assets://poi"
            // Tinted with the fragment's section colour as it is at this call.
            tintColor = fragment.sectionColor
            textColor = EtColorRes(R.color.gray_darker)
            this.title = btnText
            accessibilityClickText = fragment.getString(R.string.access_show_map)
            setOnClickListener(View.OnClickListener {
                fragment.showMap(title, item)
            })
        })
    }
}
