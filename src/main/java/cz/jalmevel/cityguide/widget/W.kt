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
    /** The hint box above the MPLA parking content. */
    fun departsDepartsHeader(text: String) = cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget().apply {
        this.text = text
        backgroundColor = cz.jalmevel.et_kutils.appContext.getColor(cz.jalmevel.cityguide.R.color.mplaHeaderBackground)
    }
    // endregion
    // region issue 11

    // endregion
    // region issue 12
    /** A search field calling [onText] on each change, its icon in [color]. */
    fun searchWidget(onText: (String) -> Unit, color: Int) = SearchWidget(onText, color)

    /** A thin line across the list. */
    fun separatorWidget() = cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget().apply {
        heightPx = cz.jalmevel.et_kutils.getDp(1)
        color = cz.jalmevel.cityguide.R.color.separator
        marginLeftPx = cz.jalmevel.et_kutils.getDp(16)
        marginRightPx = cz.jalmevel.et_kutils.getDp(16)
    }

    /** A labelled text field with [text] in it; [delegate] hears each change and whether [validator] accepts it. */
    fun getEditTextWidget(
        title: String,
        text: String?,
        inputType: Int = android.text.InputType.TYPE_CLASS_TEXT,
        imeOptions: Int = android.view.inputmethod.EditorInfo.IME_ACTION_DONE,
        delegate: cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate? = null,
        validator: ((String?) -> Boolean)? = null
    ) = cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget(title).apply {
        hint = title
        textValue = text
        setInputTypeEditText(inputType)
        setImeOptionsEditText(imeOptions)
        textChangedDelegate = delegate
        this.validator = validator
    }

    /** The booking form's send button, disabled until the form is filled. */
    fun getBookingSendButton(onClickListener: android.view.View.OnClickListener) =
        cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget().apply {
            text = cz.jalmevel.et_kutils.appContext.getString(cz.jalmevel.cityguide.R.string.booking_send)
            fillColor = cz.jalmevel.et_kutils.appContext.getColor(cz.jalmevel.cityguide.R.color.colorPrimary)
            textColorRes = android.R.color.white
            paddingTopPx = cz.jalmevel.et_kutils.getDp(24)
            setEnable(false)
            setOnClickListener(onClickListener)
        }
    // endregion
    // region issue 13

    // endregion
}
