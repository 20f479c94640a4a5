/*
 * Lists every PNG at the root of the app's assets as a button that shows the icon and its
 * Icon.ASSETS name, sorted by file name.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/** The developer's look through the app's icons: each icon of the assets with the name that the content calls it by. */
class DebugIconFragment : BaseDynamicWidgetFragmentV2() {

    override var sectionTitle: String = appContext.getString(R.string.look_through_icons)

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        // A null listing shows an empty list. A file icon.png becomes Icon.ASSETS + "icon", which
        // is used as both the title and the icon URL.
        appContext.assets.list("")?.filter { it.endsWith(".png") }?.sorted()?.forEach { file ->
            val url = Icon.ASSETS + file.removeSuffix(".png")
            model.add(W.basicButtonWidget().apply {
                title = url
                iconUrl = url
                hideArrow = true
            })
        }
        // If the adapter isn't set up yet, nothing is shown.
        w.adapter?.updateData(model)
    }
}
