/*
 * Small null-handling and text helpers, each with a plain @JvmName form for Java callers, plus a
 * fragment-based route into IntentUtils.startSafe.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

/** Runs [f] when both values are there. */
fun <A, B, R> A?.lets(b: B?, f: (A, B) -> R): R? = if (this != null && b != null) f(this, b) else null

/**
 * Under this name Java sees a static function taking both values, separate from the extension.
 */
@JvmName("letsOf")
fun <A, B, R> lets(a: A?, b: B?, f: (A, B) -> R): R? = a.lets(b, f)

fun <A, B, C, R> lets(a: A?, b: B?, c: C?, f: (A, B, C) -> R): R? =
    if (a != null && b != null && c != null) f(a, b, c) else null

/** The text, or null when it is blank. */
fun String?.notBlank(): String? = if (isNullOrBlank()) null else this

@JvmName("notBlankOf")
fun notBlank(text: String?): String? = text.notBlank()

/** A space after every character (so a screen reader reads numbers digit by digit). */
fun String.spaceAfterChar(): String = toCharArray().joinToString(" ")

/** Starts [intent] from [fragment]'s activity; a missing target shows a toast instead of a crash. */
fun Any?.startSafe(fragment: Fragment, intent: Intent) {
    // A detached fragment has no activity, so the application context is used; startSafe adds
    // NEW_TASK, which makes that start possible.
    val context: Context = fragment.activity ?: appContext
    IntentUtils.startSafe(context, intent)
}
