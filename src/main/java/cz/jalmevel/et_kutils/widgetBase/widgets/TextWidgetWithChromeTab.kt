/*
 * Shows a text item in a dynamic list from the widget_text layout, rendering HTML-like text with
 * links, fonts, side drawables and an optional click listener. bind copies the public fields onto
 * the recycled views on every bind, so fields must be set before binding. bindDefault only applies
 * the text color. Text that looks like HTML is handed to TextWidgetUtils together with
 * toolbarColor and onLinkClick, while other text is set directly.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat

import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.TextWidgetUtils
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.html.HtmlExtended

import kotlinx.android.synthetic.main.widget_text.view.*

open class TextWidgetWithChromeTab : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    // Besides being displayed, this content decides whether bind takes the HTML path.
    var text: String = ""

    open var gravity: Int = Gravity.LEFT

    // Converted from 14sp to pixels when the widget is created, and applied later with
    // COMPLEX_UNIT_PX so it is not scaled twice.
    var textSizePx: Float = DisplayUtils.spToPx(14f)

    @ColorRes
    var drawableRightColorRes: Int = R.color.black

    @ColorRes
    var drawableLeftColorRes: Int = R.color.black

    @ColorRes
    var backgroundColorRes: Int? = null

    @ColorRes
    var textColorRes: Int? = null

    @DrawableRes
    var drawableLeft: Int? = null

    @DrawableRes
    var drawableRight: Int? = null

    // Only reaches the view when the text takes the HTML path in bind.
    var onLinkClick: ((String, Int) -> Boolean)? = null

    var linkColor: Int? = null

    // Sends any non-empty text down the HTML path even when it contains no markup.
    open var forceHtml = false

    var linespacingMultiplier: Float? = null

    var textAllCaps: Boolean = false

    // Used as the style argument of setTypeface, with Typeface.NORMAL as the fallback when fontRes
    // is set.
    var typeface: Int? = null

    @FontRes
    var fontRes: Int? = null

    // Only passed to the link helper on the HTML path.
    var toolbarColor = Color.WHITE

    override val viewLayoutId: Int = R.layout.widget_text

    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder) {
        super.bindDefault(holder)
        // The color comes from the application context, falling back to Defaults.textColor when
        // textColorRes is null.
        holder.itemView.textView.setTextColor(AppCompatResources.getColorStateList(holder.itemView.context.applicationContext, textColorRes ?: Defaults.textColor))
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val itemView = holder.itemView
        // When backgroundColorRes is null, the background is left untouched.
        backgroundColorRes?.let { itemView.setBackgroundColor(appContext.getETColor(it)) }
        itemView.textView.gravity = gravity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The OpenType feature lnum asks for lining numerals; the property exists only from
            // API 21.
            itemView.textView.fontFeatureSettings = "lnum"
        }
        itemView.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        // HTML handling applies only to non-empty text. It is used when forceHtml is set, when
        // both angle brackets appear, when both &lt; and &gt; appear, or when &nbsp; appears; &&
        // binds tighter than ||. Empty text with forceHtml still goes to the plain branch.
        if ((text.isNotEmpty() && ((forceHtml || text.contains("<") && text.contains(">") || text.contains("&lt;") && text.contains("&gt;") || text.contains("&nbsp;"))))) {
            TextWidgetUtils.linkifyTextViewEmails(itemView.textView, text, toolbarColor, onLinkClick)
        } else {
            itemView.textView.text = text
        }
        if (linespacingMultiplier != null) {
            // No extra spacing is added; only the multiplier scales the line height, so 1.5f gives
            // one and a half line heights.
            itemView.textView.setLineSpacing(0f, linespacingMultiplier!!)
        }
        if (typeface != null) {
            // Keeps the current typeface and changes only its style.
            itemView.textView.setTypeface(itemView.textView.typeface, typeface!!)
        }
        if (fontRes != null) {
            // The style above is applied again to the font, so bold or italic stays.
            itemView.textView.setTypeface(ResourcesCompat.getFont(itemView.context, fontRes!!), typeface ?: Typeface.NORMAL)
        }
        linkColor?.let { color ->
            itemView.textView.setLinkTextColor(color)
        }
        itemView.textView.isAllCaps = textAllCaps
        // Both branches set clickability and the listener, so a reused view does not keep a
        // listener from an earlier bind.
        if (onClickListener != null) {
            itemView.contentLinearLayout.isClickable = true
            itemView.contentLinearLayout.setOnClickListener(onClickListener)
        } else {
            itemView.contentLinearLayout.isClickable = false
            itemView.contentLinearLayout.setOnClickListener(null)
        }
        // The root view and the TextView are passed together.
        handleClickAccessibility(arrayOf<View>(itemView, itemView.textView))
        VectorUtils.setCompoundDrawablesWithIntrinsicBounds(
                holder.itemView.context,
                itemView.textView,
                drawableLeft,
                drawableLeftColorRes,
                drawableRight,
                drawableRightColorRes
        )
    }

    /**
     * linkifyArg - mask for [Linkify.addLinks], e.g. [Linkify.EMAIL_ADDRESSES]
     */
    private fun linkifyHtml(html: String?, linkifyArg: Int): Spannable {
        // Collect links already defined in the html
        val text = SpannableStringBuilder(HtmlExtended.fromHtml(html))
        // Links from the HTML are read before Linkify runs, because addLinks on a Spannable drops
        // existing URLSpans.
        val spans = text.getSpans(0, text.length, URLSpan::class.java)

        // Add links
        val s = SpannableString(text)
        Linkify.addLinks(s, linkifyArg)

        // Re-add the spans originally defined in the html
        for (span in spans) {
            // Offsets are read from the builder; the SpannableString copy has the same characters,
            // so the offsets match.
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            // The spans go back with flags of 0, and they overwrite any link Linkify made over the
            // same range.
            s.setSpan(span, start, end, 0)
        }
        return s
    }
}
