/*
 * Holds a marketplace section's field configuration as sent by the server, and answers whether a
 * field is mandatory.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

/** Which fields a marketplace section's items have, and which of them must be filled. */
@Parcelize
data class BasicConf(
    var availableParams: List<MPParamsType>? = null,
    var requiredParams: List<MPParamsType>? = null
) : Parcelable, Serializable {

    /**
     * A null or empty requiredParams makes every field optional.
     */
    fun isParamRequired(param: MPParamsType): Boolean = requiredParams?.contains(param) == true
}
