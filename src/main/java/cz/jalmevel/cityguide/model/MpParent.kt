package cz.jalmevel.cityguide.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

/** The marketplace section an item belongs to, by its slug. */
@Parcelize
data class MpParent(var id: Long? = null, var slug: String? = null) : Parcelable, Serializable
