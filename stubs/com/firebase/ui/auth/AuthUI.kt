// Stand-in for FirebaseUI Auth (not served here; a sign-in service is not rebuilt): builds the intent of the
// stand-in sign-in screen (SignInActivity), which signs in with an e-mail address into the local account store
// of the Firebase Auth stand-in. Only the members the app calls.
package com.firebase.ui.auth

import android.content.Intent
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    companion object {
        private val authUI by lazy { AuthUI() }

        @JvmStatic
        fun getInstance(): AuthUI = authUI
    }

    /** A sign-in provider; the stand-in offers the e-mail one. */
    class IdpConfig private constructor(val providerId: String) {
        class EmailBuilder {
            fun build() = IdpConfig("password")
        }
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class SignInIntentBuilder {
        private val intent = Intent(FirebaseAuth.context, SignInActivity::class.java)

        fun setLogo(logo: Int) = apply { intent.putExtra(SignInActivity.LOGO, logo) }

        fun setTheme(theme: Int) = apply { intent.putExtra(SignInActivity.THEME, theme) }

        fun setAvailableProviders(providers: List<IdpConfig>) =
            apply { intent.putExtra(SignInActivity.PROVIDERS, providers.map { it.providerId }.toTypedArray()) }

        fun setIsSmartLockEnabled(enabled: Boolean) = this

        fun build(): Intent = intent
    }
}
