/*
 * Renders a single configurable text row. bind copies every property onto the layout's TextView on
 * each call: background, gravity, pixel size, spacing, font and style, link color, caps, click
 * handling and side drawables. Text that looks like markup goes through the HTML path with
 * tappable links, and any other text is set as is. bindDefault sets only the text color, from
 * textColorRes or the default color. linkifyHtml is a private helper that merges the links from
 * HTML with those found by Linkify.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.html.HtmlExtended
import kotlinx.android.synthetic.main.widget_text.view.*
import org.sufficientlysecure.htmltextview.HtmlAssetsImageGetter

open class TextWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_text
    var text: String = ""

    open var gravity = Gravity.LEFT
    /**
     * Applied with COMPLEX_UNIT_PX, so the value must already be in pixels.
     */
    var textSizePx = 14f.getDp()
    var backgroundColor = getAppContext().getETColor(R.color.transparent) // if not set, it will use transparent color
    var textColorRes: Int? = null // if not set, it would use Defaults.textColor
    var fontRes: Int? = null
    var linespacingMultiplier: Float? = null

    var textAllCaps = false

    var drawableRight: Int? = null
    /**
     * Drawable tints default to black; they take effect only when the matching drawable id is set.
     */
    var drawableRightColorRes = R.color.black
    var drawableLeft: Int? = null
    var drawableLeftColorRes = R.color.black
    var linkColor: Int? = null

    /**
     * Typeface
     * 0   normal
     * 1   bold
     * 2   italic
     * 3   bold and italic
     */
    var typeface: Int? = null

    override fun bindDefault(holder: DynamicViewHolder) {
        super.bindDefault(holder)

        /**
         * Applies textColorRes, or the default text color when it is not set
         */
        holder.itemView.textView.setTextColor(AppCompatResources.getColorStateList(holder.itemView.context.applicationContext, textColorRes ?: Defaults.textColor))
    }

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.setBackgroundColor(this.backgroundColor)

        holder.itemView.textView.gravity = this.gravity

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Asks the font for lining numerals; fontFeatureSettings exists only from Lollipop
            // (API 21), hence the version check.
            holder.itemView.textView.fontFeatureSettings = "lnum"
        }

        holder.itemView.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizePx)

        // Text goes through the HTML path when it holds both "<" and ">", or both "&lt;" and
        // "&gt;"; "1 < 2" stays plain, "a < b > c" is parsed as HTML.
        if (text.isNotEmpty() && (text.contains("<") && text.contains(">") || (text.contains("&lt;") && text.contains("&gt;")))) {
            // The HTML path sets LinkMovementMethod so that anchors in the markup react to taps.
            holder.itemView.textView.setHtml(this.text, HtmlAssetsImageGetter(holder.itemView.textView))
            holder.itemView.textView.isLinksClickable = true
            holder.itemView.textView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            holder.itemView.textView.text = this.text
        }

        if (linespacingMultiplier != null) {
            // Keeps extra spacing at 0 and scales line height only by the multiplier.
            holder.itemView.textView.setLineSpacing(0.0f, this.linespacingMultiplier!!)
        }

        if (fontRes != null) {
            // Runs before the style step below, so a bold or italic typeface is derived from this
            // custom font rather than replacing it.
            holder.itemView.textView.typeface = ResourcesCompat.getFont(holder.itemView.context, this.fontRes!!)
        }

        if (typeface != null) {
            // The style value 0 to 3 is passed as the style argument together with the TextView's
            // current typeface.
            holder.itemView.textView.setTypeface(holder.itemView.textView.typeface, this.typeface!!)
        }

        linkColor?.let {
            // linkColor holds a color resource id, resolved here through getETColor.
            holder.itemView.textView.setLinkTextColor(getAppContext().getETColor(it))
        }


        holder.itemView.textView.isAllCaps = this.textAllCaps

        if (onClickListener != null) {
            // Both branches set clickability and the listener, so a holder bound again never keeps
            // the previous listener.
            holder.itemView.contentLinearLayout.isClickable = true
            holder.itemView.contentLinearLayout.setOnClickListener(onClickListener)
        } else {
            holder.itemView.contentLinearLayout.isClickable = false
            holder.itemView.contentLinearLayout.setOnClickListener(null)
        }


        VectorUtils.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.context, holder.itemView.textView,
                this.drawableLeft, this.drawableLeftColorRes, this.drawableRight, this.drawableRightColorRes)
    }

    /*
        This is the method which converts HTML to text which contains Linkified URLs.
     */
    private fun linkifyHtml(html: String, linkifyMask: Int): Spannable {
        // The URL spans are read before Linkify runs, because Linkify would drop them.
        val text = SpannableStringBuilder(HtmlExtended.fromHtml(html))
        val urls = text.getSpans(0, text.length, URLSpan::class.java)
        // Copying into a SpannableString keeps the same characters, so offsets taken from text
        // stay valid for spannableString.
        val spannableString: Spannable = SpannableString(text)
        Linkify.addLinks(spannableString, linkifyMask)

        // put back the URL spans from the HTML, which Linkify removes
        for (span in urls) {
            // Each original span goes back at its old start and end with flags 0, next to the
            // links Linkify added.
            spannableString.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), 0)
        }
        return spannableString
    }
}
