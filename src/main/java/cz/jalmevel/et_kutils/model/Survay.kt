package cz.jalmevel.et_kutils.model

/** A survey: pages of questions (radiogroup, checkbox, text, rating). */
class Survay(val locale: String?, val pages: List<Page>) {
    class Page(val name: String?, val elements: List<Element>)

    /** [correctAnswer] is one choice for a radiogroup and a list of choices for a checkbox question. */
    class Element(val type: String, val name: String, val commentText: String?, val choices: List<String>,
                  val correctAnswer: Any?, val defaultValue: Any?)
}
