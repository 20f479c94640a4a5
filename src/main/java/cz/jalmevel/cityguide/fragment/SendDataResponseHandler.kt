/*
 * Reacts to a save response. While it is LOADING the fragment shows its loading state. Otherwise
 * it hides that state, and on success it toasts the action and either notifies a parent
 * IItemChangedDelegate with the returned item or goes back.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.toast

class SendDataResponseHandler(private val fragment: MpItemCreateFragment) :
    Function2<Resource<MPItemResponse>, String, Unit> {
    override fun invoke(response: Resource<MPItemResponse>, action: String) {
        if (response.status == Status.LOADING) {
            fragment.w.showLoading()
        } else {
            fragment.w.hideLoading()
            // A SUCCESS whose body carries an errorCode still counts as a failure.
            if (response.status == Status.SUCCESS && response?.data?.errorCode == null) {
                fragment.toast("Úspěšně $action")
                if (fragment.parentFragment is IItemChangedDelegate) {
                    (fragment.parentFragment as IItemChangedDelegate).changed(response?.data?.item)
                } else {
                    fragment.activity?.onBackPressed()
                }
            } else {
                // Falls back to the resource status and message when the body has no error code or
                // message.
                fragment.toast("ERROR: ${response?.data?.errorCode ?: response.status} (${response?.data?.message ?: response.message})")
            }

        }
    }
}
