/*
 * A sealed result type: the body on success, or a message with an optional code and a
 * network-unavailable flag on failure.
 */
package cz.jalmevel.et_kutils.network.api

/** The outcome of a call: its body, or an error. */
sealed class ApiResponse<T>

class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

class ApiErrorResponse<T>(val errorMessage: String, private val errorCode: Int? = null, val isNetworkUnavailable: Boolean = false) :
    ApiResponse<T>() {
    fun getErrorCode(): Int? = errorCode
}
