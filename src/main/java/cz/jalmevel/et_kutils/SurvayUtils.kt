/*
 * Parses a SurveyJS-style JSON survey into Survay and turns it into a list of dynamic widgets.
 * getSurveyFromJson reads the JSON with Moshi; getModel walks the pages and their elements in
 * order. For each question it adds a bold name, an optional comment row and then the answer widget
 * chosen by the question type.
 */
package cz.jalmevel.et_kutils

import android.graphics.Typeface
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.et_kutils.model.Survay
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.CheckBoxWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

object SurvayUtils {

    /**
     * @return the survey of the SurveyJS [json], or null when it isn't one
     */
    fun getSurveyFromJson(json: String): Survay? = try {
        // A new Moshi is built on every call; KotlinJsonAdapterFactory applies the constructor
        // defaults to fields the JSON leaves out.
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(Survay::class.java).fromJson(json)
    } catch (e: Exception) {
        // Any parse failure, such as malformed JSON or a mismatched field type, gives null instead
        // of an exception.
        null
    }
}

/**
 * The widgets of [survay]: each question's name and text, then its answer: the choices to pick one of (radiogroup), to
 * tick (checkbox), a text field (text) or a rating from 1 to 5 preset to its defaultValue (rating).
 */
fun getModel(survay: Survay): MyDynamicWidgetListModel {
    val model = MyDynamicWidgetListModel()
    survay.pages.forEach { page ->
        page.elements.forEach { element ->
            model.add(TextWidget().apply {
                // A question without a name still gets its bold row, with empty text.
                text = element.name ?: ""
                typeface = Typeface.BOLD
            })
            element.commentText?.let { model.add(TextWidget().apply { text = it }) }
            // An unknown or null type adds only the name and comment rows, with no answer widget.
            when (element.type) {
                "radiogroup" -> model.add(TextPickerWidget<String, String>(element.name ?: "").apply {
                    // Each choice is its own key and its own shown text, so the picked value is
                    // the choice string itself.
                    texts = element.choices.associateWith { it }
                })
                "checkbox" -> element.choices.forEach { choice -> model.add(CheckBoxWidget().apply { label = choice }) }
                "text" -> model.add(EditTextWidget(element.name ?: "").apply { hint = element.name })
                "rating" -> model.add(TextPickerWidget<Int, String>(element.name ?: "").apply {
                    // Keys 1 to 5 are shown as "1" to "5"; a missing defaultValue leaves
                    // selectedItem null.
                    texts = (1..5).associateWith { it.toString() }
                    selectedItem = element.defaultValue
                })
            }
        }
    }
    return model
}
