package cz.jalmevel.cityguide.model

import java.io.Serializable

/** A place on the map, with its address text. */
data class Location(
    var latitude: Double? = null,
    var longitude: Double? = null,
    var place: String? = null
) : Serializable
