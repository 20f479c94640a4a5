/*
 * Builds the app's list rows. Each function creates a widget from the widget library, fills in its
 * text, colours, padding and listeners, and returns it for a screen to add to its list. Sizes
 * given in dp are turned into pixels through the library's extensions. Most functions read strings
 * and colours through appContext, which must be set before they run. Nothing is kept between
 * calls, and every call returns a new widget.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.annotation.StringRes
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Comment
import cz.jalmevel.cityguide.preparator.BusinessCard
import cz.jalmevel.cityguide.preparator.PreparatorJson
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import kotlin.random.Random

/** Factory of the app's widgets. */
object W {
    fun basicButtonWidget(): BasicButtonWidget = BasicButtonWidget()

    /** The caption image of a detail (a url or a local file's uri), full width. */
    fun detailImageWidget(url: String, scaleType: ImageView.ScaleType) = ImageWidget().apply {
        this.url = url
        this.scaleType = scaleType
        // The height is fixed at 220 dp whatever the image's proportions; scaleType decides how
        // the image fills that box.
        heightPx = 220.dp
    }

    /** The space above a section header of a detail. */
    fun detailHeaderSeparatorWidget() = SpaceWidget().apply { heightPx = 16.dp }

    /**
     * Resolves the string resource and hands it to the String overload, so both produce the same
     * header.
     */
    fun detailHeaderWidget(@StringRes text: Int) = detailHeaderWidget(appContext.getString(text))

    /** The header of a section of a detail ("Kontakty", "Přílohy"…). */
    fun detailHeaderWidget(text: String) = TextWidget().apply {
        this.text = text
        textSizePx = appContext.resources.getDimension(R.dimen.text_bigger)
        typeface = Typeface.BOLD
        accessibilityIsHeader = true
        paddingLeftPx = 16.dp
        paddingRightPx = 16.dp
        paddingBottomPx = 8.dp
    }

    /** An attachment row: its title with an icon in the given colour. */
    fun detailButtonWidget(title: String, iconUrl: String, tint: Int, onClick: () -> Unit) = basicButtonWidget().apply {
        this.title = title
        this.iconUrl = iconUrl
        tintColor = tint
        textColor = EtColorRes(R.color.gray_darker)
        setOnClickListener { onClick() }
    }

    /** A business card from its attribute's JSON; null when the JSON isn't a card. */
    fun businessCardWidget(value: String, id: Long): BusinessCardWidget? {
        // A parse exception and a JSON `null` both end in null, so the caller gets no widget for
        // that attribute.
        val card = try {
            PreparatorJson.moshi.adapter(BusinessCard::class.java).fromJson(value)
        } catch (e: Exception) {
            null
        } ?: return null
        return BusinessCardWidget(id).apply {
            businessCard = card
            paddingLeftPx = 16.dp
            paddingRightPx = 16.dp
        }
    }

    /** A comment on a reported defect: the kind of comment (its template) and the text reported. */
    fun detailCommentWidget(template: String, report: String) = CommentWidget(Random.nextLong()).apply {
        // The template is the first line and the report the second: "X" and "Y" give the text
        // "X\nY".
        comment = Comment(text = "$template\n$report")
        paddingLeftPx = 16.dp
        paddingRightPx = 16.dp
        paddingBottomPx = 8.dp
    }

    fun ratingWidget(guid: String) = RatingWidget(guid).apply {
        paddingLeftPx = 16.dp
        paddingRightPx = 16.dp
    }

    fun baseTextWidget(text: String) = TextWidget().also { it.text = text }

    /** A header of a group of list rows (the events' days); the first one sits closer to the top. */
    fun listHeaderWidget(title: String, isFirst: Boolean) = TextWidget().also {
        it.text = title
        it.typeface = Typeface.BOLD
        it.textSizePx = 18f.getDp()
        // The first header gets 8 dp above it and every later one 24 dp, which opens a gap between
        // groups.
        it.paddingTopPx = if (isFirst) 8.getDp() else 24.getDp()
        it.accessibilityIsHeader = true
    }

    /** A thin line between the rows of the filter dialog. */
    fun filterDividerWidget(): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> = SpaceWidget().also {
        it.heightPx = 1.getDp()
        // Given as a resource id from R.color, not as a resolved colour.
        it.color = R.color.filterDivider
    }

    fun slideWidget(items: ArrayList<SlideWidget.SliderItem>) = SlideWidget().also { it.list = items }

    fun imageWidget() = ImageWidget()

    fun textWidgetWithChromeTab(text: String) = TextWidgetWithChromeTab().also {
        it.text = text
        it.paddingLeftPx = getDp(16)
        it.paddingRightPx = getDp(16)
    }

    /** The app's version and the address that its content is updated from, centred. */
    fun versionWidget(url: String) = TextWidget().also {
        val context = appContext
        // The version name is read from the package manager each time the widget is built. The
        // text is the library's version label with the name, then the url on a second line.
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        it.text = "${context.getString(cz.jalmevel.et_kutils.R.string.version)}: $versionName\n$url"
        it.gravity = Gravity.CENTER
    }

    /** A full-width button in the app's colour. */
    fun roundedButton(text: String, onClick: View.OnClickListener) =
        RoundedButtonWidget().also {
            it.text = text
            // Passed as an EtColorRes resource wrapper, whereas the booking button passes an
            // already resolved colour value.
            it.fillColor = EtColorRes(R.color.primaryEtColor)
            it.textColorRes = R.color.white
            it.paddingLeftPx = getDp(16)
            it.paddingRightPx = getDp(16)
            it.setOnClickListener(onClick)
        }

    /** The hint box above the MPLA parking content. */
    fun mplaHeaderWidget(text: String) = TextWidget().apply {
        this.text = text
        // A resolved colour value, read once when the widget is created.
        backgroundColor = appContext.getColor(R.color.mplaHeaderBackground)
    }

    /** A search field calling [onText] on each change, its icon in [color]. */
    fun searchWidget(onText: (String) -> Unit, color: Int) = SearchWidget(onText, color)

    /** A thin line across the list. */
    fun separatorWidget() = SpaceWidget().apply {
        // 1 dp high and inset 16 dp on both sides, so the line stops short of the screen edges.
        heightPx = getDp(1)
        color = R.color.separator
        marginLeftPx = getDp(16)
        marginRightPx = getDp(16)
    }

    /** A labelled text field with [text] in it; [delegate] hears each change and whether [validator] accepts it. */
    fun getEditTextWidget(
        title: String,
        text: String?,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        imeOptions: Int = EditorInfo.IME_ACTION_DONE,
        delegate: IEditTextDelegate? = null,
        validator: ((String?) -> Boolean)? = null
    ) = EditTextWidget(title).apply {
        // The title also serves as the hint inside the field; a null text leaves the field empty.
        hint = title
        textValue = text
        setInputTypeEditText(inputType)
        setImeOptionsEditText(imeOptions)
        // The delegate and validator are only passed through; EditTextWidget decides when to call
        // them.
        textChangedDelegate = delegate
        this.validator = validator
    }

    /** The booking form's send button, disabled until the form is filled. */
    fun getBookingSendButton(onClickListener: View.OnClickListener) =
        RoundedButtonWidget().apply {
            text = appContext.getString(R.string.booking_send)
            fillColor = appContext.getColor(R.color.colorPrimary)
            textColorRes = android.R.color.white
            paddingTopPx = getDp(24)
            // Starts disabled, and nothing here enables it; the screen has to do that once the
            // form is filled.
            isEnable = false
            setOnClickListener(onClickListener)
        }
}
