/*
 * Renders a payment as a QR code, with its details listed under it. newInstance serialises the
 * payment into the arguments. onViewCreated reads it back, encodes its toSpd() text into a 512 by
 * 512 bitmap, and fills the title and detail texts.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.PaymentInfo

/** The QR code of a payment, to be scanned by a banking app, with the payment's details below it. */
class QrCodeFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_qr_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both the cast and requireArguments rely on the arguments set by newInstance.
        val info = requireArguments().getSerializable(PAYMENT) as PaymentInfo
        view.findViewById<ImageView>(R.id.qrImageView).setImageBitmap(qrBitmap(info.toSpd(), 512))
        view.findViewById<TextView>(R.id.qrTitleTextView).text = arguments?.getString(TITLE) ?: getString(R.string.qr_payment)
        // Missing parts are skipped. For example, amount 100 and currency CZK give 100 CZK, while
        // both null give a blank line that takeIf drops.
        view.findViewById<TextView>(R.id.qrDetailTextView).text = listOfNotNull(
            info.account, listOfNotNull(info.amount, info.currency).joinToString(" ").takeIf { it.isNotBlank() },
            info.message, info.variableSymbol?.let { "VS: $it" }
        ).joinToString("\n")
    }

    private fun qrBitmap(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Index it is column it % size and row it / size. With size 512, index 513 is column 1,
        // row 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    companion object {
        const val PAYMENT = "PAYMENT"
        const val TITLE = "TITLE"

        fun newInstance(info: PaymentInfo, title: String? = null) = QrCodeFragment().apply {
            arguments = Bundle().apply {
                putSerializable(PAYMENT, info)
                putString(TITLE, title)
            }
        }
    }
}
