package cz.jalmevel.cityguide.preparator

import java.io.Serializable

/** A business card: the JSON value of a `BUSINESS_CARD` attribute. */
class BusinessCard(
    var name: String? = null,
    var text: String? = null,
    var image: String? = null,
    var address: String? = null,
    var latitude: String? = null,
    var longitude: String? = null,
    var phones: List<String>? = null,
    var email: List<String>? = null,
    var www: List<String>? = null,
    var order: Int? = null
) : Serializable
