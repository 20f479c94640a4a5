package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/** Factory of the app's widgets. */
object W {
    // region issue 5
    fun basicButtonWidget(): BasicButtonWidget = BasicButtonWidget()
    // endregion
    // region issue 6

    // endregion
    // region issue 7

    // endregion
    // region issue 8
    fun baseTextWidget(text: String) = TextWidget().also { it.text = text }

    /** A header of a group of list rows (the events' days); the first one sits closer to the top. */
    fun listHeaderWidget(title: String, isFirst: Boolean) = TextWidget().also {
        it.text = title
        it.typeface = 1
        it.textSizePx = 18f.getDp()
        it.paddingTopPx = if (isFirst) 8.getDp() else 24.getDp()
        it.accessibilityIsHeader = true
    }

    /** A thin line between the rows of the filter dialog. */
    fun fiterDividerWidget(): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = SpaceWidget().also {
        it.heightPx = 1.getDp()
        it.color = R.color.filterDivider
    }

    fun slideWidget(items: ArrayList<SlideWidget.SliderItem>) = SlideWidget().also { it.list = items }
    // endregion
    // region issue 9

    // endregion
    // region issue 10

    // endregion
    // region issue 11

    // endregion
    // region issue 12

    // endregion
    // region issue 13

    // endregion
}
