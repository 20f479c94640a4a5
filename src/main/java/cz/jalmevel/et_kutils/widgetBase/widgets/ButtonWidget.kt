/*
 * Shows a configurable button for a dynamic widget list, inflated from widget_btn. Callers set
 * text, colors, drawables, size, padding and enabled state as plain properties, and bind copies
 * them onto the button. The three color setters each resolve a single color in advance, and bind
 * reads only those resolved colors. Bind also keeps a reference to the button so buttonEnable can
 * change it afterwards.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

import kotlinx.android.synthetic.main.widget_btn.view.*

@Deprecated(message = "radeji nepouzivat s vektorovymi obrazky to nefunguje dobre")
open class ButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    // Parsed as HTML in bind, so tags such as <b> are rendered and characters like < are treated
    // as markup.
    var text: String = ""

    @ColorRes
    var backgroundButtonColorRes: Int = R.color.transparent

    @ColorRes
    var backgroundColorRes: Int = R.color.transparent

    // Filled in by setTextColor; bind reads only textColor, so assigning textColorRes or
    // textColorHex directly has no visible effect.
    var textColorRes: Int? = null
    var textColorHex: String? = null
    var textColor: Int? = null

    @DrawableRes
    var drawableLeft: Int? = null
    // Filled in by setDrawableLeftColor; bind passes only drawableLeftColor on, as it does for the
    // right drawable.
    var drawableLeftColorRes: Int? = null
    var drawableLeftColorHex: String? = null
    var drawableLeftColor: Int? = null

    @DrawableRes
    var drawableRight: Int? = null
    var drawableRightColorRes: Int? = null
    var drawableRightColorHex: String? = null
    var drawableRightColor: Int? = null

    // Written into the button's layout params in bind, so MATCH_PARENT (-1) and WRAP_CONTENT (-2)
    // work as well as pixel sizes.
    var widthPx: Int = ViewGroup.LayoutParams.MATCH_PARENT
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var paddingButtonLeftPx: Int = 0
    var paddingButtonBottomPx: Int = 0
    var paddingButtonTopPx: Int = 0
    var paddingButtonRightPx: Int = 0
    var paddingDrawablePx: Int = 0

    var gravity: Int = Gravity.LEFT
    var typeFace: Int = Typeface.BOLD
    var isEnable: Boolean = true

    var widget : ButtonWidget? = null
    // Null until the first bind; buttonEnable reaches the view only through this reference.
    var boundButton: Button? = null

    fun setTextColor(@ColorRes res: Int? = null, hex: String? = null, textColor: Int? = null) {
        this.textColor = textColor
        this.textColorRes = res
        this.textColorHex = hex

        // An explicit color wins, then the resource, then the hex string: res = R.color.x with hex
        // = "#FF0000" gives the resource color. A malformed hex makes Color.parseColor throw
        // IllegalArgumentException. If all three are null, the result stays null.
        if (this.textColor == null) {
            this.textColor = when {
                this.textColorRes != null -> getETColor(appContext, textColorRes!!)
                hex != null -> Color.parseColor(hex)
                else -> null
            }
        }

    }

    fun setDrawableLeftColor(@ColorRes res: Int? = null, hex: String? = null, drawableLeftColor: Int? = null) {
        this.drawableLeftColor = drawableLeftColor
        this.drawableLeftColorRes = res
        this.drawableLeftColorHex = hex

        // Same precedence as setTextColor, but the resource is read through ContextCompat.getColor
        // instead of getETColor.
        if (this.drawableLeftColor == null) {
            this.drawableLeftColor = when {
                this.drawableLeftColorRes != null -> ContextCompat.getColor(appContext, drawableLeftColorRes!!)
                hex != null -> Color.parseColor(hex)
                else -> null
            }
        }
    }

    fun setDrawableRightColor(@ColorRes res: Int? = null, hex: String? = null, drawableRightColor: Int? = null) {
        this.drawableRightColor = drawableRightColor
        this.drawableRightColorHex = hex
        this.drawableRightColorRes = res

        if (this.drawableRightColor == null) {
            this.drawableRightColor = when {
                this.drawableRightColorRes != null -> ContextCompat.getColor(appContext, drawableRightColorRes!!)
                hex != null -> Color.parseColor(hex)
                else -> null
            }
        }
    }

    override val viewLayoutId: Int
        get() = R.layout.widget_btn

    override fun bind(holder: DynamicViewHolder) = holder.itemView.run {
        widget = this@ButtonWidget
        setBackgroundColor(getETColor(context, backgroundColorRes))

        // The single-argument Html.fromHtml is deprecated from API 24 (N), so the overload that
        // takes a mode is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            button.text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            button.text = Html.fromHtml(text)
        }

        button.compoundDrawablePadding = paddingDrawablePx

        // If no color was resolved, the button keeps its current text color.
        if (textColor != null) {
            button.setTextColor(textColor!!)
        }

        // Stored before buttonEnable runs so that the enabled state and alpha reach this button.
        boundButton = button

        buttonEnable(isEnable)

        button.gravity = gravity
        // Removes any listener on the row view; clicks go through the button's own listener.
        setOnClickListener(null)
        button.setOnClickListener(onClickListener)

        button.setBackgroundColor(getETColor(context, backgroundButtonColorRes))

        VectorUtils.setCompoundDrawablesWithIntrinsicBoundsColors(
            holder.itemView.context,
            button,

            drawableLeft,
            drawableLeftColor,
            drawableRight,
            drawableRightColor
        )

        // The cast requires the button's parent in widget_btn to be a FrameLayout; any other
        // parent type throws ClassCastException.
        val params = button.layoutParams as FrameLayout.LayoutParams
        params.width = widthPx
        params.height = heightPx
        button.layoutParams = params

        button.setPadding(paddingButtonLeftPx, paddingButtonTopPx, paddingButtonRightPx, paddingButtonBottomPx)

        // Derives a typeface from the button's current one with the typeFace style, which is BOLD
        // by default.
        button.typeface = Typeface.create(button.typeface, typeFace)
    }

    // Before the first bind, only isEnable is stored, and bind calls this again to apply it.
    fun buttonEnable(enable: Boolean) {
        this.isEnable = enable

        boundButton?.isEnabled = enable
        if (this.isEnable) {
            boundButton?.alpha = 1.0f
        } else {
            // A disabled button is both disabled and dimmed to a quarter of full opacity.
            boundButton?.alpha = 0.25f
        }
    }
}
