/*
 * Fetches one payment by id and splits the result stream into a loading flag, the successful
 * payment and a displayable error. Setting paymentId drives paymentRes, and each mediator re-reads
 * every emission of paymentRes. A mediator pulls paymentRes only while it has active observers.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

class MplaDetailViewModel : ViewModel() {
    val paymentId: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    val paymentRes: LiveData<Resource<MPLAPaymentRes>> by lazy {
        // Each new id replaces the previous repository source; null maps to
        // AbsentLiveData.create() without a repository call.
        Transformations.switchMap(paymentId) {
            if (it == null) {
                AbsentLiveData.create()
            } else {
                MPLARepository.getMplaPayment(it)
            }
        }
    }

    val loading: MediatorLiveData<Boolean> by lazy {
        MediatorLiveData<Boolean>().apply {
            addSource(paymentRes) {
                // True only for LOADING; SUCCESS and every error status post false.
                postValue(it.status == Status.LOADING)
            }
        }
    }

    val paymentResVal: MediatorLiveData<MPLAPaymentRes> by lazy {
        MediatorLiveData<MPLAPaymentRes>().apply {
            addSource(paymentRes) {
                if (it.status == Status.SUCCESS && it.data != null) {
                    postValue(it.data)
                }
            }
        }
    }

    val error: MediatorLiveData<MPError> by lazy {
        MediatorLiveData<MPError>().apply {
            addSource(paymentRes) { r ->
                val jsonError = TypeConvertors().mplaErrorFromJson(r.message)

                when {
                    // Clears the error for LOADING and usable results; a SUCCESS with null data
                    // matches no branch and keeps the last error.
                    r.status == Status.LOADING || (r.status == Status.SUCCESS && r.data != null) -> {
                        postValue(null)
                    }
                    r.status == Status.ERROR || r.status == Status.ERROR_AUTHORIZATION -> {
                        // Uses the error text parsed from the message when present, else a fixed
                        // fallback; both statuses yield the same error.
                        postValue(MPError("Chyba", jsonError?.error ?: "Neznámá chyba"))
                    }
                    r.status == Status.ERROR_CONNECTION -> {
                        postValue(MPError("Chyba", "Chyba připojení"))
                    }
                }
            }
        }
    }
}
