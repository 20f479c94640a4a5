// Stand-in for FirebaseUI Auth's sign-in screen (see AuthUI.kt): the logo, an e-mail field and a sign-in button.
// Signing in puts the address into the local account store of the Firebase Auth stand-in and returns RESULT_OK;
// back returns RESULT_CANCELED with no data, as FirebaseUI does.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.firebase.auth.FirebaseAuth

class SignInActivity : Activity() {

    companion object {
        const val LOGO = "logo"
        const val THEME = "theme"
        const val PROVIDERS = "providers"
        const val EMAIL = "email"
    }

    lateinit var emailEditText: EditText
    lateinit var signInButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(THEME, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        val padding = (24 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding, padding, padding) }
        intent.getIntExtra(LOGO, 0).takeIf { it != 0 }?.let { logo -> layout.addView(ImageView(this).apply { setImageResource(logo) }) }
        emailEditText = EditText(this).apply { hint = "E-mail"; inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        signInButton = Button(this).apply { text = "Přihlásit se e-mailem" }
        signInButton.setOnClickListener {
            val email = emailEditText.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailEditText.error = "Neplatná e-mailová adresa"
            } else {
                FirebaseAuth.getInstance().signInWithEmail(email)
                setResult(RESULT_OK, Intent().putExtra(EMAIL, email))
                finish()
            }
        }
        layout.addView(emailEditText)
        layout.addView(signInButton)
        setContentView(layout)
    }
}
