/*
 * Displays a survey parsed from a JSON string held in the fragment as a dynamic widget list.
 * showData parses the string with SurvayUtils, stores the result in survay, turns it into a model
 * with getModel and passes that to the adapter. If parsing gives null, the adapter is not updated.
 * newInstance creates the fragment with an empty argument bundle.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import cz.jalmevel.et_kutils.SurvayUtils
import cz.jalmevel.et_kutils.getModel
import cz.jalmevel.et_kutils.model.Survay

class AdvancedSurveyFragment: BaseDynamicWidgetFragmentV2() {

    var survay:Survay? = null

    /**
     * One page with four questions: a radiogroup with a single correctAnswer, a checkbox whose
     * correctAnswer is a list, a free text field and a rating with defaultValue 5.
     */
    val mockJsonData =  "" +
            "{\n" +
            " \"locale\": \"cz\",\n" +
            " \"pages\": [\n" +
            "  {\n" +
            "   \"name\": \"page1\",\n" +
            "   \"elements\": [\n" +
            "    {\n" +
            "     \"type\": \"radiogroup\",\n" +
            "     \"name\": \"Q1 radibutton\",\n" +
            "     \"commentText\": \"content text dfgdfgdfg\",\n" +
            "     \"correctAnswer\": \"item2\",\n" +
            "     \"choices\": [\n" +
            "      \"item1\",\n" +
            "      \"item2\",\n" +
            "      \"item3\"\n" +
            "     ]\n" +
            "    },\n" +
            "    {\n" +
            "     \"type\": \"checkbox\",\n" +
            "     \"name\": \"Q2 multiplechoice\",\n" +
            "     \"commentText\": \"contenttext dfgdfgdfg\",\n" +
            "     \"correctAnswer\": [\n" +
            "      \"item2\",\n" +
            "      \"item3\"\n" +
            "     ],\n" +
            "     \"choices\": [\n" +
            "      \"item1\",\n" +
            "      \"item2\",\n" +
            "      \"item3\"\n" +
            "     ]\n" +
            "    },\n" +
            "    {\n" +
            "     \"type\": \"text\",\n" +
            "     \"name\": \"Q3 textfield\",\n" +
            "     \"commentText\": \"content text Simple single input question\"\n" +
            "    },\n" +
            "    {\n" +
            "     \"type\": \"rating\",\n" +
            "     \"name\": \"Q4 rating\",\n" +
            "     \"commentText\": \"contentText dsfsfsdfsdf\",\n" +
            "     \"defaultValue\": 5\n" +
            "    }\n" +
            "   ]\n" +
            "  }\n" +
            " ]\n" +
            "}"

    override fun showData() {
        // Parsing runs again on every showData call and replaces any survey stored before.
        survay = SurvayUtils.getSurveyFromJson(mockJsonData)

        survay?.let {
            val model = getModel(it)

            // With no adapter yet, the safe call drops the model.
            w.adapter?.updateData(model)
        }
    }

    companion object {
        fun newInstance(): AdvancedSurveyFragment {
            val args = Bundle()
            val fragment = AdvancedSurveyFragment()
            // An empty bundle is still attached, so arguments is non-null right after creation.
            fragment.arguments = args
            return fragment
        }
    }

}
