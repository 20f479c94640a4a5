/*
 * Runs as a plain () -> Unit action. The repository result is observed through the fragment until
 * it finishes, and loading states are ignored.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.toast

/** Deletes the user's marketplace item on the server, then leaves its detail; an error is shown as a toast. */
class DeleteClick(private val item: MPItem, private val fragment: Fragment) : () -> Unit {
    override fun invoke() {
        MPItemsRepository.deleteItem(item).observeOnceWhenFinished(fragment) { response ->
            if (response.status == Status.LOADING) return@observeOnceWhenFinished
            // Success needs both the SUCCESS status and no errorCode in the body, so a SUCCESS
            // that carries an errorCode is reported as an error.
            if (response.status == Status.SUCCESS && response.data?.errorCode == null) {
                fragment.toast("Úspěšně smazáno")
                fragment.activity?.onBackPressed()
            } else {
                // The message prefers the body's message, then the response's own.
                fragment.toast("ERROR: ${response.data?.errorCode} (${response.data?.message ?: response.message})")
            }
        }
    }
}
