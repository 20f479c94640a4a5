package cz.jalmevel.et_kutils

import cz.jalmevel.et_kutils.model.Survay
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.CheckBoxWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SurvayUtils {
    /** The survey in [json]; null when it isn't valid. */
    fun getSurwayFromJson(json: String): Survay? = try {
        val root = JSONObject(json)
        Survay(root.optString("locale").takeIf { it.isNotEmpty() }, root.optJSONArray("pages").objects().map { page ->
            Survay.Page(page.optString("name"), page.optJSONArray("elements").objects().map {
                Survay.Element(it.getString("type"), it.getString("name"), it.optString("commentText").takeIf { c -> c.isNotEmpty() },
                    it.optJSONArray("choices").strings(), it.opt("correctAnswer")?.let { a -> if (a is JSONArray) a.strings() else a },
                    it.opt("defaultValue"))
            })
        })
    } catch (e: JSONException) {
        null
    }

    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
    private fun JSONArray?.strings() = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
}

/** The rows of a survey: each question's title and text, then its answer widget(s). */
fun getModel(survay: Survay) = MyDynamicWidgetListModel().apply {
    survay.pages.flatMap { it.elements }.forEach { q ->
        add(TextWidget().apply { text = q.name; typeface = 1 })
        q.commentText?.let { add(TextWidget().apply { text = it }) }
        when (q.type) {
            "radiogroup" -> add(TextPickerWidget<String, String>(q.name).apply { texts = q.choices.associateWith { it } })
            "checkbox" -> q.choices.forEach { add(CheckBoxWidget().apply { label = it }) }
            "rating" -> add(TextPickerWidget<Int, Int>(q.name).apply {
                texts = (1..5).associateWith { it }
                selectedItem = (q.defaultValue as? Number)?.toInt()
            })
            else -> add(EditTextWidget(q.name))
        }
    }
}
