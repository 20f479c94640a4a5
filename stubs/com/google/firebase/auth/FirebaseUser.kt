// Stand-in for Firebase Authentication's user (see FirebaseAuth.kt): the profile of a local account, kept in
// the stand-in's SharedPreferences. Accounts of this local store need no e-mail verification.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val email: String) {

    val displayName: String?
        get() = FirebaseAuth.store.getString("name:$email", null)

    val photoUrl: Uri?
        get() = FirebaseAuth.store.getString("photo:$email", null)?.let { Uri.parse(it) }

    val isEmailVerified: Boolean
        get() = true

    /**
     * Completes at once and refreshes nothing, whereas Firebase reloads the profile from the
     * server.
     */
    fun reload(): Task<Void> = Tasks.forResult(null)

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        FirebaseAuth.store.edit().putString("name:$email", request.displayName).apply()
        return Tasks.forResult(null)
    }
}
