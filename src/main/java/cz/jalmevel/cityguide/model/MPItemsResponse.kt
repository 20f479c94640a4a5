package cz.jalmevel.cityguide.model

/** A marketplace section: its items and the configuration of their fields and categories. */
data class MPItemsResponse(
    var items: List<MPItem>? = null,
    var basicConf: BasicConf? = null,
    var filterConf: FilterConf? = null
)
