/*
 * A LiveData that only ever holds null, made through create.
 */
package cz.jalmevel.et_kutils.network.util

import androidx.lifecycle.LiveData

/** A LiveData whose only value is null. */
class AbsentLiveData<T : Any?> private constructor() : LiveData<T>() {
    init {
        // postValue lets it be created off the main thread; the null is set later on the main
        // thread, so it is not there at once.
        postValue(null)
    }

    companion object {
        fun <T> create(): LiveData<T> = AbsentLiveData()
    }
}
