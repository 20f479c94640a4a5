/*
 * Builds a one-button alert dialog around the dialog_promo layout, with the code from the
 * arguments in its text view.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.R

/** Shows a promo code of an item, large enough to be read out at a counter. */
class PromoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.detail_header_promo)
            .setView(layoutInflater.inflate(R.layout.dialog_promo, null).apply {
                // The code is read from the arguments, so it survives the dialog being recreated.
                // requireArguments throws when the dialog wasn't made by newInstance.
                findViewById<android.widget.TextView>(R.id.promoCodeTextView).text = requireArguments().getString(CODE)
            })
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        const val CODE = "CODE"

        fun newInstance(code: String) = PromoDialog().apply { arguments = Bundle().apply { putString(CODE, code) } }
    }
}
