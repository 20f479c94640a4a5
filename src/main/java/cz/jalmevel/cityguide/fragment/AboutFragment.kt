/*
 * Shows the application's about screen as a list of widgets: a logo sized to the screen width, a
 * header and formatted text with links. onCreate sets the section title, and prepareNavigation
 * then shows it in the toolbar and calls handleBottomNavigation with false. showData builds the
 * widget list and hands it to the adapter.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

class AboutFragment : SectionWidgetFragment(false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sectionTitle = getString(R.string.about_application)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.showToolbar(0, sectionTitle, true)
        (activity as MainActivity).handleBottomNavigation(false)

    }

    override fun showData() {
        val list = MyDynamicWidgetListModel()

        list.add(W.imageWidget().apply {
            drawableRes = R.drawable.about_logo
            scaleType = ImageView.ScaleType.FIT_CENTER
            val width = DisplayUtils.displayWidthPx
            // Keeps the logo at a 320:162 aspect ratio: a 1080 px wide display gives 1080 / 320 ×
            // 162 = 546.75, truncated to 546 px.
            val height = (( width / 320.0f ) * 162).toInt()
            heightPx = height
        })

        list.add(SpaceWidget().apply { 8.getDp() })
        list.add(W.detailHeaderWidget(getString(R.string.about_title)))
        list.add(SpaceWidget().apply { 8.getDp() })
        // The email string is placed into the about text's format placeholder, and links in the
        // result use the primary color.
        list.add(W.textWidgetWithChromeTab(String.format(getString(R.string.about_text), getString(R.string.about_email))).apply {
            linkColor = getAppContext().getETColor(R.color.primaryEtColor)
        })

        // If the adapter is not set yet, the safe call skips the update and the built list is
        // dropped.
        w.adapter?.updateData(list)
    }

}
