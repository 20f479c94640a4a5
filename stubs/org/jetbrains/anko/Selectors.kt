package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** STAND-IN for anko-commons (not served): a dialog listing [items]; a tap calls [onClick] with the item's index. */
fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }.show()
}
