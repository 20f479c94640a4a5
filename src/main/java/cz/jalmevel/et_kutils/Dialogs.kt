/*
 * Small UI helpers. The toast finds a context from whatever it is called on. The dialog builders
 * set the title, message and buttons, show the dialog at once and return it so the caller can
 * dismiss it. Button callbacks use the DialogClick type, and a null callback just closes the
 * dialog.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

typealias DialogClick = (DialogInterface, Int) -> Unit

/** A short toast; the receiver gives the context (a Context, a Fragment or a View), else the app context. */
fun Any?.toast(text: String) {
    // A detached Fragment, any other receiver type, and null all give no context, so the app
    // context is used.
    val context = when (this) {
        is Context -> this
        is Fragment -> context
        is android.view.View -> context
        is AlertDialog.Builder -> context
        else -> null
    } ?: appContext
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * JvmName stops this top-level function from clashing on the JVM with the Context extension below,
 * which compiles to the same static signature.
 */
@JvmName("showOkDialogOf")
fun showOkDialog(context: Context, title: String, text: String) = context.showOkDialog(title, text)

fun Context.showOkDialog(title: String, text: String): AlertDialog =
    AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show()

/**
 * Without titles, the buttons use the platform's OK and Cancel words.
 */
fun Context.showOkCancelDialog(title: String, text: String, onOk: DialogClick, onCancel: DialogClick? = null,
                               okTitle: String = getString(android.R.string.ok),
                               cancelTitle: String = getString(android.R.string.cancel)): AlertDialog =
    AlertDialog.Builder(this).setTitle(title).setMessage(text)
        .setPositiveButton(okTitle, onOk)
        .setNegativeButton(cancelTitle, onCancel)
        .show()

fun Context.showYesNoDialog(title: String, text: String, onYes: DialogClick, onNo: DialogClick? = null): AlertDialog =
    AlertDialog.Builder(this).setTitle(title).setMessage(text)
        .setPositiveButton(R.string.yes_kutils, onYes)
        .setNegativeButton(R.string.no_kutils, onNo)
        .show()

/** Yes, no and a neutral button; a null title keeps the default word of that button. */
fun Context.showYesNoNeutralDialog(title: String, text: String, yesTitle: String?, noTitle: String?, neutralTitle: String?,
                                   onYes: DialogClick, onNo: DialogClick? = null, onNeutral: DialogClick? = null): AlertDialog =
    AlertDialog.Builder(this).setTitle(title).setMessage(text)
        .setPositiveButton(yesTitle ?: getString(R.string.yes_kutils), onYes)
        .setNegativeButton(noTitle ?: getString(R.string.no_kutils), onNo)
        .setNeutralButton(neutralTitle ?: getString(android.R.string.cancel), onNeutral)
        .show()
