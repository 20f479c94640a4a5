/*
 * Wraps strings and longs as text/plain OkHttp request bodies, for the plain fields of multipart
 * requests.
 */
package cz.jalmevel.et_kutils

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A text/plain part of a multipart request. */
fun String.toPlainTextRequestBody(): RequestBody = toRequestBody("text/plain".toMediaType())

/**
 * For example, 42L is sent as the text "42".
 */
fun Long.toPlainTextRequestBody(): RequestBody = toString().toPlainTextRequestBody()
