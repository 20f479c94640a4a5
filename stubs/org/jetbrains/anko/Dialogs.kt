// Stand-in for org.jetbrains.anko (anko-commons, not served by the registries): the alert builder DSL that the app
// calls, on top of android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder(context: Context) {
    val builder = AlertDialog.Builder(context)

    fun positiveButton(textRes: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(textRes) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textRes: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(textRes) { dialog, _ -> onClicked(dialog) }
    }

    fun neutralPressed(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setNeutralButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
    AlertBuilder(this).apply {
        builder.setMessage(message)
        title?.let { builder.setTitle(it) }
        init?.invoke(this)
    }

/** A list dialog: a tap on item i calls [onClick] with its index. */
fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).apply { title?.let { setTitle(it) } }
        .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
        .show()
}

fun Context.toast(message: CharSequence): android.widget.Toast =
    android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).apply { show() }

/** A dimension resource in whole pixels. */
fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)
