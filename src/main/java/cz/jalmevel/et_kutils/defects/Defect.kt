package cz.jalmevel.et_kutils.defects

import java.io.Serializable

/**
 * A reported defect. One from the server has its [guid]; one made on this device and not sent yet has only its
 * [localId] and is not [complete].
 */
data class Defect(
        val guid: Long? = null,
        val localId: String = java.util.UUID.randomUUID().toString(),
        var title: String = "",
        var text: String = "",
        var place: String = "",
        var state: String? = null,
        var date: Long = System.currentTimeMillis(),
        var imageUrl: String? = null,
        var comments: List<String> = listOf(),
        var complete: Boolean = false
) : Serializable
