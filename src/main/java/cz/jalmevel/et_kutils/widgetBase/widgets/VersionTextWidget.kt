/*
 * Shows a text row with the localized "version" label and the version name, styled from the
 * inherited TextWidget settings. Tapping the row opens an alert that lists whichever version
 * details are set. Every sixth tap on that alert's blank neutral button toggles debug mode through
 * DebugModeUtils and then asks the optional IVersionTextWidget to refresh the action bar colour.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.app.AlertDialog
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import cz.jalmevel.et_kutils.DebugModeUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import kotlinx.android.synthetic.main.widget_text.view.*
import org.jetbrains.anko.alert
import java.text.SimpleDateFormat
import java.util.Date

@Deprecated(message = "Use DevDialogFragment instead")
class VersionTextWidget : TextWidget() {
    /**
     * Each of these nullable details becomes one line in the dialog only when it is non-null, so
     * leaving one null simply omits it.
     */
    var versionName: String? = null
    var versionCode: Int? = null
    var dbVersion: Int? = null
    var server: String? = null
    var buildDate: Date? = null

    /**
     * Notified only after debug mode is toggled; when null the toggle still happens.
     */
    var iVersionTextWidget: IVersionTextWidget? = null

    override var gravity = Gravity.CENTER

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val itemView = holder.itemView

        // text
        val textStr = "${appContext.getString(R.string.version)}: ${versionName ?: ""}"

        itemView.textView.gravity = gravity
        // The size is given in raw pixels, so the stored textSizePx is applied without scaling.
        itemView.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        itemView.textView.text = textStr
        // Keeps the view's current typeface and applies only the configured style to it.
        typeface?.let { itemView.textView.setTypeface(itemView.textView.typeface, it) }
        textColorRes?.let { itemView.textView.setTextColor(AppCompatResources.getColorStateList(itemView.context, it)) }
        itemView.textView.isAllCaps = textAllCaps

        // background
        bgColorRes?.let { itemView.contentLinearLayout.setBackgroundColor(AppCompatResources.getColorStateList(itemView.context, it).defaultColor) }

        // nastavení clicku
        // datum kompilace
        val dateStr = if (buildDate != null)
                // Formats the date as day.month.year without leading zeros, once at bind time;
                // changing buildDate later has no effect until the widget is bound again.
                SimpleDateFormat("d.M.yyyy").format(buildDate)
            else
                null
        val clickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // If all details are null, the alert shows only its title.
                var dialogMessage = ""
                versionName?.let { dialogMessage += "${appContext.getString(R.string.version_name)} $it\n" }
                versionCode?.let { dialogMessage += "${appContext.getString(R.string.version_code)} $it\n" }
                dbVersion?.let { dialogMessage += "${appContext.getString(R.string.version_db)} $it\n" }
                server?.let { dialogMessage += "server: $it\n" }
                dateStr?.let { dialogMessage += "${appContext.getString(R.string.build_date)} $it\n" }

                val dialog = itemView.context.alert(dialogMessage, itemView.context.getString(R.string.version)) {
                    positiveButton(android.R.string.ok) {}
                    // A whitespace label keeps the neutral button present but visually blank;
                    // getButton returns it only after show(), so its listener is replaced below.
                    neutralPressed("   ") {}
                }.show()

                // repeated taps on the blank neutral button toggle debug mode
                var clicked = 0
                // The counter lives per dialog, so closing and reopening starts again from zero.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Taps one to five raise the counter to 5; the sixth tap sees 5 > 4, flips
                        // the stored mode and resets the counter.
                        if (clicked > 4) {
                            if (DebugModeUtils.getDebugMode(itemView.context)) {
                                Toast.makeText(itemView.context, appContext.getString(R.string.debug_mode_deactivated), Toast.LENGTH_SHORT).show()
                                DebugModeUtils.setDebugMode(false, itemView.context)
                            } else {
                                Toast.makeText(itemView.context, appContext.getString(R.string.debug_mode_activated), Toast.LENGTH_SHORT).show()
                                DebugModeUtils.setDebugMode(true, itemView.context)
                            }
                            iVersionTextWidget?.refreshActionBarDebugColor()

                            clicked = 0
                        } else {
                            clicked++
                        }
                    }
                })
            }
        }
        itemView.contentLinearLayout.isClickable = true
        itemView.contentLinearLayout.setOnClickListener(clickListener)

        // image
        VectorUtils.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.context, itemView.textView, drawableLeft, drawableLeftColorRes, drawableRight, drawableRightColorRes)
    }

    override val viewLayoutId = R.layout.widget_text
}
