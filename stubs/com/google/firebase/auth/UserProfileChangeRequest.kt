// Stand-in for Firebase Authentication's profile update (see FirebaseAuth.kt).
package com.google.firebase.auth

class UserProfileChangeRequest private constructor(val displayName: String?) {
    /**
     * Name only; Firebase's builder also takes a photo URI.
     */
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?): Builder = apply { this.displayName = displayName }

        fun build() = UserProfileChangeRequest(displayName)
    }
}
