// Stand-in for FirebaseUI Auth's sign-in result (see AuthUI.kt): read from the result intent of SignInActivity,
// which has no failure of its own, so its error is always null.
package com.firebase.ui.auth

import android.content.Intent

class FirebaseUiException(val errorCode: Int) : Exception()

object ErrorCodes {
    const val NO_NETWORK = 1
}

class IdpResponse private constructor(val email: String?) {
    val error: FirebaseUiException? = null

    companion object {
        @JvmStatic
        fun fromResultIntent(data: Intent?): IdpResponse? = data?.let { IdpResponse(it.getStringExtra(SignInActivity.EMAIL)) }
    }
}
