/*
 * Exposes a parking price quote and a parking payment to the UI as LiveData. Setting place and
 * plate drives parkingRes, which asks MPLARepository for the on-street price. The parkingResVal,
 * loading and error values are each derived from that single Resource stream. Setting
 * mplaPaymentReq drives paymentRes in the same way, and loadingPayment and errorPayment are
 * derived from it. Derived values are set with postValue, so they arrive asynchronously on the
 * main thread, and a MediatorLiveData only follows its source while it has an active observer.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.MPLAPaymentReq
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.model.MplaPriceRes
import cz.jalmevel.cityguide.repository.MPLARepository
import cz.jalmevel.et_kutils.DoubleTrigger
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

class MplaPriceViewModel: ViewModel() {
    /**
     * Selected parking spot
     */
    val place by lazy { MutableLiveData<String>() }
    /**
     * Selected plate number
     */
    val plate by lazy { MutableLiveData<String>() }
    /**
     * Until both place and plate hold a value, the switch goes to an absent source. A later change
     * to either one replaces the previous repository LiveData with a new request.
     */
    val parkingRes: LiveData<Resource<MplaPriceRes>> by lazy { Transformations.switchMap(DoubleTrigger(place, plate)) {
        if (it.first != null && it.second != null) MPLARepository.getPriceOnStreet(it.first!!, it.second!!) else AbsentLiveData.create()
    }
    }

    val parkingResVal: MediatorLiveData<MplaPriceRes?> by lazy {
        MediatorLiveData<MplaPriceRes?>().apply {
            addSource(parkingRes) {
                // Only successful results are forwarded, so loading and error emissions keep the
                // last price shown rather than clearing it.
                if (it?.status == Status.SUCCESS) {
                    postValue(it.data)
                } else if (it == null) {
                    postValue(null)
                }
            }
        }
    }

    val loading: MediatorLiveData<Boolean> by lazy {
        // A null resource counts as not loading.
        MediatorLiveData<Boolean>().apply { addSource(parkingRes) { postValue(it?.status == Status.LOADING) } }
    }

    val error: MediatorLiveData<MPError?> by lazy {
        MediatorLiveData<MPError?>().apply {
            addSource(parkingRes) {
                val converter = TypeConvertors()
                if (it != null) {
                    // The message is parsed as JSON for every status, but the parsed error text is
                    // used only for ERROR and ERROR_AUTHORIZATION. When parsing yields null, a
                    // generic message is shown instead.
                    val jsonError = converter.mplaErrorFromJson(it.message)
                    if (it.status == Status.ERROR || it.status == Status.ERROR_AUTHORIZATION) {
                        postValue(MPError("Chyba", jsonError?.error ?: "Neznámá chyba"))
                    } else if (it.status == Status.ERROR_CONNECTION) {
                        postValue(MPError("Chyba", "Chyba připojení"))
                    } else{
                        if (it.status == Status.LOADING) {
                            postValue(null)
                        } else if (it.data?.list != null && it.status == Status.SUCCESS) {
                            postValue(null)
                        }
                    }
                }
            }
        }
    }

    val mplaPaymentReq by lazy { MutableLiveData<MPLAPaymentReq>() }
    val paymentRes: LiveData<Resource<MPLAPaymentRes>> by lazy { Transformations.switchMap(mplaPaymentReq) {
        // A null request switches to an absent source, dropping the earlier payment LiveData.
        if (it == null) AbsentLiveData.create() else MPLARepository.processMplaPayment(it)
    }
    }

    val loadingPayment: MediatorLiveData<Boolean> by lazy {
        MediatorLiveData<Boolean>().apply { addSource(paymentRes) { postValue(it.status == Status.LOADING) } }
    }

    val errorPayment: MediatorLiveData<MPError?> by lazy {
        MediatorLiveData<MPError?>().apply {
            addSource(paymentRes) {
                // A SUCCESS with null data leaves any earlier error unchanged. Error statuses show
                // a fixed message instead of parsed server text.
                if (it.status == Status.LOADING ||  (it.status == Status.SUCCESS && it.data != null)) {
                    postValue(null)
                }
                else if  (it.status == Status.ERROR || it.status == Status.ERROR_AUTHORIZATION) {
                    postValue(MPError("Chyba", "Zkuste potažením směrem dolů obnovit cenovou nabídku."))
                }
                else if (it.status == Status.ERROR_CONNECTION) {
                    postValue(MPError("Chyba", "Chyba připojení"))
                }
            }
        }
    }
}
