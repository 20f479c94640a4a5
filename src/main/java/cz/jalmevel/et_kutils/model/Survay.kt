/*
 * Moshi model of a SurveyJS survey: pages of elements, every field nullable or defaulted, so JSON
 * that leaves fields out still parses.
 */
package cz.jalmevel.et_kutils.model

/**
 * A survey in the SurveyJS form: pages of questions ("radiogroup", "checkbox", "text", "rating").
 */
data class Survay(
        val locale: String? = null,
        val pages: List<Page> = listOf()
) {
    data class Page(
            val name: String? = null,
            val elements: List<Element> = listOf()
    )

    /**
     * One question. [correctAnswer] is a String for a radiogroup and a list of Strings for a checkbox.
     */
    data class Element(
            val type: String? = null,
            val name: String? = null,
            val commentText: String? = null,
            val correctAnswer: Any? = null,
            val choices: List<String> = listOf(),
            val defaultValue: Int? = null
    )
}
