package cz.jalmevel.et_kutils.defects

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import java.util.Date

/**
 * Makes the rows of the defects list.
 */
class DefectWidgetFactory {

    /**
     * A defect: its title, and its state (or "not sent" for one that isn't complete) with the date.
     */
    fun getDefectListWidget(defect: Defect, onClick: () -> Unit): MyDynamicWidget<*> =
            DefectWidget(defect.guid?.toString() ?: defect.localId).apply {
                title = defect.title.ifBlank { defect.text }
                subtitle = (if (defect.complete) defect.state ?: "" else appContext.getString(R.string.defect_not_sent)) +
                        " · " + Date(defect.date).toString(FormatterUtils.FMT_DD_MM_YYYY)
                setOnClickListener(View.OnClickListener { onClick() })
            }

    /**
     * The row shown when there are no defects: [iconRes] and an invitation to report one.
     */
    fun getNoDefectsWidget(iconRes: Int, onClick: () -> Unit): MyDynamicWidget<*> = DefectWidget("NO_DEFECTS").apply {
        this.iconRes = iconRes
        title = appContext.getString(R.string.no_defects)
        subtitle = appContext.getString(R.string.report_defect)
        setOnClickListener(View.OnClickListener { onClick() })
    }

    private class DefectWidget(idString: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idString) {
        override val viewLayoutId = R.layout.widget_defect
        var iconRes: Int? = null
        var title = ""
        var subtitle = ""

        override fun bind(holder: DynamicViewHolder) {
            val icon = holder.itemView.findViewById<ImageView>(R.id.defectIcon)
            iconRes?.let { icon.setImageResource(it) }
            icon.visible(iconRes != null)
            holder.itemView.findViewById<TextView>(R.id.defectTitle).text = title
            holder.itemView.findViewById<TextView>(R.id.defectSubtitle).text = subtitle
        }

        override fun getHash() = title + subtitle
    }
}
