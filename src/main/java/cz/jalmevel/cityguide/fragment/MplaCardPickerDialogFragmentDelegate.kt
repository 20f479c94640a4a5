/*
 * Declares the one callback through which the card picker reports its result.
 */
package cz.jalmevel.cityguide.fragment

/** The parent of MplaCardPickerDialogFragment: told the handle id of the card registered in the dialog. */
interface MplaCardPickerDialogFragmentDelegate {
    fun cardCreated(handleId: String)
}
