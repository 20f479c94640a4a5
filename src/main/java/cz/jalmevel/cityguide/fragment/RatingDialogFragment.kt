/*
 * Builds the rating dialog from dialog_rating. On send it passes the guid, the user, the whole
 * stars and the comment to RatingClient. The callback refreshes through the delegate when it gets
 * a summary, and shows a toast when it gets null.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.RatingClient
import cz.jalmevel.et_kutils.appContext

/** Lets a signed-in user rate an item (stars and a comment); once sent, the delegate reloads what shows the rating. */
class RatingDialogFragment : DialogFragment() {

    /**
     * Kept only in memory, not in the arguments, so a dialog recreated by the system has no
     * delegate to refresh.
     */
    var delegate: IRefreshDelegate? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = layoutInflater.inflate(R.layout.dialog_rating, null)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.rate)
            .setView(layout)
            .setPositiveButton(R.string.send) { _, _ ->
                val guid = requireArguments().getString(GUID) ?: return@setPositiveButton
                // Copied to a local before the request, so the callback uses the delegate present
                // at send time.
                val delegate = delegate
                // toInt() drops half stars, so 3.5 is sent as 3. A missing user is sent as an
                // empty string.
                RatingClient.rate(guid, requireArguments().getString(USER) ?: "", layout.findViewById<RatingBar>(R.id.ratingBarInput).rating.toInt(),
                    layout.findViewById<EditText>(R.id.ratingCommentEditText).text.toString()) { summary ->
                    if (summary != null) delegate?.refresh()
                    else Toast.makeText(appContext, appContext.getString(R.string.rating_not_sent), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        const val GUID = "GUID"
        const val USER = "USER"

        fun newInstance(guid: String, user: String, delegate: IRefreshDelegate) = RatingDialogFragment().apply {
            arguments = Bundle().apply {
                putString(GUID, guid)
                putString(USER, user)
            }
            this.delegate = delegate
        }
    }
}
