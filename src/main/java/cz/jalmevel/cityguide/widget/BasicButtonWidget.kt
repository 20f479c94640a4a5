/*
 * Binds a configurable list row with a title, an optional subtitle, an optional tinted icon and a
 * trailing arrow. Callers set the public properties, and bind copies them into the holder's views
 * after the base class's bindDefault. Icon, arrow and subtitle visibility are set on every bind,
 * whichever way the values go. The text colour is changed only when textColor is non-null.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class BasicButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

	override val viewLayoutId = R.layout.widget_basic_button
	var typeFace: Int = Typeface.NORMAL
	var title: String = ""
	var subtitle: String? = null
	var hideArrow: Boolean = false
	var tintColor: Int? = null
	var iconUrl: String? = null
	var iconSize: Int = getDp(16)
	var iconRightMargin: Int = getDp(16)
	var textColor: Int? = null

	override fun bind(holder: DynamicViewHolder) {
		val itemView = holder.itemView
		super.bindDefault(holder)

		itemView.findViewById<TextView>(R.id.titleTextView).apply {
			// Typeface.create derives a styled variant of the view's current typeface, so typeFace
			// = Typeface.BOLD gives the bold form of the existing family.
			this.typeface = Typeface.create(this.typeface, this@BasicButtonWidget.typeFace)
			// Each <br>, <br/> or <br /> tag, with the whitespace around it, becomes a newline, so
			// "Old Town <br/> Square" shows as "Old Town" and "Square" on two lines.
			this.text = title.replace("""\s*<br\s*/?>\s*""".toRegex(), "\n")
		}

		textColor?.let {
			itemView.findViewById<TextView>(R.id.titleTextView).setTextColor(it)
			itemView.findViewById<TextView>(R.id.subtitleTitleTextView).setTextColor(it)
		}

		itemView.findViewById<AppCompatImageView>(R.id.arrowAppCompactImageView).visible(!hideArrow)

		// Icon
		itemView.findViewById<AppCompatImageView>(R.id.iconAppCompactImageView).let { iconAppCompactImageView ->
			iconUrl?.let {
				iconAppCompactImageView.visibility = View.VISIBLE
				iconAppCompactImageView.setImageDrawable(Icon(it, tintColor).drawable)
				iconAppCompactImageView.layoutParams = iconAppCompactImageView.layoutParams.apply {
					// The width adds iconRightMargin to iconSize, so with the defaults the view is
					// 32dp wide and 16dp tall.
					this.width = iconSize + iconRightMargin
					this.height = iconSize
				}
			} ?: run {
				iconAppCompactImageView.visibility = View.GONE
			}
		}

		// A null, empty or whitespace-only subtitle counts as none, and the view is hidden without
		// clearing its old text.
		val hasSubtitle = subtitle?.isNotBlank() ?: false
		if (hasSubtitle) {
			itemView.findViewById<TextView>(R.id.subtitleTitleTextView).apply {
				this.text = subtitle
			}
		}
		itemView.findViewById<TextView>(R.id.subtitleTitleTextView).visible(hasSubtitle)
	}
}
