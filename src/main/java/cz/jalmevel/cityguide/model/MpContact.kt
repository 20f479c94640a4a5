package cz.jalmevel.cityguide.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

/** A contact of a marketplace item, shown by MpBusinessCardWidget. */
@Parcelize
data class MpContact(
    var id: Long? = null,
    var emails: List<String>? = null,
    var description: String? = null,
    var location: Location? = null,
    var name: String? = null,
    var phones: List<String>? = null,
    var thumbnailUrl: String? = null,
    var webLinks: List<String>? = null
) : Parcelable, Serializable
