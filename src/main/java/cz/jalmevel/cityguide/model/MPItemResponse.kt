package cz.jalmevel.cityguide.model

/** The answer to creating or editing an item: the stored item, or an error code and its message. */
data class MPItemResponse(var errorCode: Int? = null, var message: String? = null, var item: MPItem? = null)
