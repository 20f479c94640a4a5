/*
 * Shows one defect report as a widget list. A completed defect is shown read-only; any other is an
 * editable form whose fields write straight back into the same Defect object. Sending first saves
 * that object as incomplete, then posts its fields as plain-text request bodies. The defect leaves
 * the incomplete store only on a success response, and the screen closes after either outcome.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.defects.DefectsPrefs
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toPlainTextRequestBody
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.util.Date

/**
 * One defect. A new report, or one not sent yet, is a form (title, description, place) sent to c.ticketSendUrl; until
 * the server takes it, it stays on the device among the incomplete defects. A sent one shows its state, date, place,
 * description and comments.
 */
class DefectFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Read once from the arguments. A missing or non-Defect argument gives a fresh Defect, which
     * is the new-report case, and later edits change this instance.
     */
    private val defect by lazy { arguments?.getSerializable(BUNDLE_DEFECT) as? Defect ?: Defect() }

    override var sectionTitle: String = appContext.getString(R.string.defect)

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        if (defect.complete) {
            model.add(TextWidget().apply {
                text = defect.title
                typeface = Typeface.BOLD
            })
            // A null state leaves the line starting with the separator; the date field is read as
            // epoch milliseconds.
            model.add(TextWidget().apply { text = "${defect.state ?: ""} · ${Date(defect.date).toString(FormatterUtils.FMT_DD_MM_YYYY)}" })
            // A blank place or description is dropped instead of showing as an empty row.
            listOf(defect.place, defect.text).filter { it.isNotBlank() }.forEach { model.add(TextWidget().apply { text = it }) }
            defect.comments.forEach { model.add(TextWidget().apply { text = it }) }
        } else {
            // Only the title is marked required, and send checks the same rule itself.
            model.add(W.getEditTextWidget(getString(R.string.defect_title), defect.title, delegate = delegate { defect.title = it })
                    .apply { required = true })
            model.add(W.getEditTextWidget(getString(R.string.defect_text), defect.text, delegate = delegate { defect.text = it }))
            model.add(W.getEditTextWidget(getString(R.string.defect_place), defect.place, delegate = delegate { defect.place = it }))
            model.add(W.getBookingSendButton(View.OnClickListener { send() }).apply { text = getString(R.string.send); isEnable = true })
        }
        w.adapter?.updateData(model)
    }

    private fun delegate(set: (String) -> Unit) = object : IEditTextDelegate {
        // Every change overwrites the field, whatever valid says.
        override fun afterTextChanged(text: String, valid: Boolean) = set(text)
    }

    private fun send() {
        if (defect.title.isBlank()) {
            toast(getString(R.string.missing_mandatory_items))
            return
        }
        // Saved before the request so that an unsent report is still kept if sending fails; the
        // same object is removed on success.
        DefectsPrefs.saveInCompleteDefect(defect)
        w.showLoading()
        // With no OneSignal device state, the user id is sent empty.
        CityguideClient.instance.sendDefect(
                url = c.ticketSendUrl,
                userId = (OneSignal.getDeviceState()?.userId ?: "").toPlainTextRequestBody(),
                title = defect.title.toPlainTextRequestBody(),
                text = defect.text.toPlainTextRequestBody(),
                place = defect.place.toPlainTextRequestBody()
        ).observeOnce(Observer { response ->
            hideLoading()
            if (response is ApiSuccessResponse) {
                DefectsPrefs.removeInCompleteDefect(defect)
                toast(appContext.getString(R.string.defect_sent))
            } else {
                toast(appContext.getString(R.string.defect_not_sent_kept))
            }
            // Runs after either outcome. If the fragment was detached in the meantime, activity is
            // null and nothing closes.
            activity?.onBackPressed()
        })
    }

    companion object {
        private const val BUNDLE_DEFECT = "BUNDLE_DEFECT"

        /**
         * @param defect the defect to show, or null for a new report
         */
        fun newInstance(defect: Defect?) = DefectFragment().apply {
            // A null defect is stored as null, and the lazy property turns that into a new Defect.
            arguments = Bundle().apply { putSerializable(BUNDLE_DEFECT, defect) }
        }
    }
}
