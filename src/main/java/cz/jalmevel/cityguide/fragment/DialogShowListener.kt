/*
 * Wires the new-events filter dialog's buttons once it is shown and stores them on the fragment,
 * so they can be enabled later.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** Keeps the new-events filter dialog's buttons; OK saves the chosen filter (ApplyFiltersListener). */
class DialogShowListener(val fragment: NewEventsFilterDialog, val dialog: AlertDialog) : DialogInterface.OnShowListener {

    /**
     * An AlertDialog's buttons exist only after it is shown, which is why they are fetched here.
     */
    override fun onShow(d: DialogInterface?) {
        // Enabled once the filter tree is there (NewEventsFilterDialog.showData).
        val treeLoaded = fragment.sectionViewModel?.filterTree?.value != null
        // Setting the click listener directly replaces the dialog's close-on-click, so
        // ApplyFiltersListener decides when to close.
        fragment.okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.also {
            it.isEnabled = treeLoaded
            it.setOnClickListener(ApplyFiltersListener(this))
        }
        fragment.cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
    }
}
