/*
 * Forwards each update-request response to the shared SendDataResponseHandler, tagged with the
 * word shown in its success toast.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.et_kutils.network.vo.Resource

class SendDataUpdatedObserver<T>(private val handler: SendDataResponseHandler) :
    Observer<Resource<MPItemResponse>> {
    override fun onChanged(response: Resource<MPItemResponse>) {
        handler.invoke(response, "upraveno")
    }
}
