/*
 * Placeholder section screen for features that are not built yet. It sets its section title, shows
 * a toolbar with that title and a back arrow, and passes false to the bottom-navigation handler.
 * It then renders a static list: an image scaled to the screen width, spacing, and a header text.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

class NotImplementedFragment : SectionWidgetFragment() {

    companion object {
        fun newInstance() = NotImplementedFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // prepareNavigation shows this title in the toolbar.
        sectionTitle = appContext.getString(R.string.not_implemented_fragment_title)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.showToolbar(titleString = sectionTitle,
                showBackArrow = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun showData() {
        val model = MyDynamicWidgetListModel()

        // Keeps a 162:320 height-to-width ratio against the display width. For example, a display
        // 1080 px wide gives 162 × 3.375 = 546.75, truncated to 546 px.
        val height = 162 * (DisplayUtils.displayWidthPx.toFloat() / 320)
        model.add(W.imageWidget().apply {
            // FIT_CENTER keeps the drawable's own aspect within that computed height.
            drawableRes = R.drawable.not_implemented
            scaleType = ImageView.ScaleType.FIT_CENTER
            heightPx = height.toInt()
        })
        model.add(SpaceWidget().apply {
            8.dp
        })

        model.add(W.detailHeaderWidget(appContext.getString(R.string.not_implemented_kutils)))

        model.add(SpaceWidget().apply {
            8.dp
        })

        w.adapter?.updateData(model)
    }
}
