package cz.jalmevel.cityguide.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

/**
 * A user's item in a marketplace section. Sent without an id to create it, with its id to edit it. The creator is the
 * device id of the user who sent it.
 */
@Parcelize
data class MPItem(
    var id: Long? = null,
    var parent: MpParent? = null,
    var title: String? = null,
    var text: String? = null,
    var textHtml: String? = null,
    var price: Double? = null,
    var location: Location? = null,
    var categories: List<String>? = null,
    var images: List<MpFile>? = null,
    var attachments: List<MpFile>? = null,
    var contacts: List<MpContact>? = null,
    var creator: String? = null
) : Parcelable, Serializable
