package cz.jalmevel.cityguide.model

/** The comments of an item, or an error code and its message. */
data class MpCommentsRes(var errorCode: Int? = null, var message: String? = null, var comments: List<Comment>? = null)
