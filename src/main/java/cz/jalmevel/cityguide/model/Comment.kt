package cz.jalmevel.cityguide.model

/** A comment shown in a comment card: its text and when it was last changed. */
class Comment(var text: String? = null, var updateDate: String? = null)
