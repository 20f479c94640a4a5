// Stand-in for Firebase Authentication (not served here; a sign-in service is not rebuilt): a local account
// store on the device, kept in SharedPreferences. Only the members the app calls, plus the sign-in used by the
// stand-in sign-in screen (com.firebase.ui.auth.SignInActivity).
package com.google.firebase.auth

import android.content.Context
import android.content.SharedPreferences

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    companion object {
        private val auth by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = auth

        /** The application, as FirebaseApp would hold it. */
        internal val context: Context
            get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

        internal val store: SharedPreferences
            get() = context.getSharedPreferences("firebase_auth_stand_in", Context.MODE_PRIVATE)
    }

    private val listeners = mutableListOf<AuthStateListener>()

    val currentUser: FirebaseUser?
        get() = store.getString("current", null)?.let { FirebaseUser(it) }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        // The listener hears the state at once, inside this call; Firebase also calls a new
        // listener on registration, but later, on the main thread.
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signOut() {
        store.edit().remove("current").apply()
        listeners.toList().forEach { it.onAuthStateChanged(this) }
    }

    /** Signs in with an e-mail address; the account is the profile kept under it (see FirebaseUser). */
    fun signInWithEmail(email: String) {
        store.edit().putString("current", email).apply()
        listeners.toList().forEach { it.onAuthStateChanged(this) }
    }
}
