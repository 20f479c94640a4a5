package cz.jalmevel.cityguide.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

/**
 * An item's image or attachment: a new one carries its content as base64 in data, a stored one its id and url.
 */
@Parcelize
data class MpFile(
    var data: String? = null,
    var id: Long? = null,
    var name: String? = null,
    var thumbnailUrl: String? = null,
    var url: String? = null
) : Parcelable, Serializable
