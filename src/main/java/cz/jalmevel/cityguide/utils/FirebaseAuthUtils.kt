/*
 * Looks up the current Firebase user on every call, with nothing cached, so results follow sign-in
 * and sign-out at once. The name and the extra profile fields all come from the one display-name
 * string.
 */
package cz.jalmevel.cityguide.utils

import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import java.util.TreeMap

/**
 * The signed-in user. The profile keeps its extra fields in the display name as `name|{"birth": "…","gender": "…"}`
 * (ProfileFragmentEmailNotVerified), so the name is the part before "|" and the others are read from the JSON after it.
 */
object FirebaseAuthUtils {

    /** Gender keys as stored in the profile, with their labels. */
    val genderCategories = TreeMap(mapOf("female" to "Žena", "male" to "Muž"))

    private val displayName get() = FirebaseAuth.getInstance().currentUser?.displayName

    /**
     * Gives null when there is no "|", when the text after it is blank, when the JSON can't be
     * parsed, or when the key is missing or empty. For example, `Jan|{"gender":"male"}` gives
     * "male" for gender and null for birth.
     */
    private fun extra(key: String): String? = displayName?.substringAfter("|", "")?.takeIf { it.isNotBlank() }
        ?.let { runCatching { JSONObject(it).optString(key) }.getOrNull() }?.takeIf { it.isNotEmpty() }

    fun isAuthorized(): Boolean = FirebaseAuth.getInstance().currentUser != null

    fun getEmail(): String? = FirebaseAuth.getInstance().currentUser?.email

    fun getName(): String? = displayName?.substringBefore("|")

    fun getGender(): String? = extra("gender")

    fun getBirth(): String? = extra("birth")

    fun getAvailableProviders(): List<AuthUI.IdpConfig> = listOf(AuthUI.IdpConfig.EmailBuilder().build())
}
