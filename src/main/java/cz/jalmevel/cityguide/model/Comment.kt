package cz.jalmevel.cityguide.model

/** A comment on a marketplace item. */
data class Comment(var id: Long? = null, var text: String? = null, var updateDate: String? = null)
