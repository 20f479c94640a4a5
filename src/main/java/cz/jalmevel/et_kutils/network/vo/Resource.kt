/*
 * Resource pairs data with a loading Status and an error message. The companion factories build
 * success, error (with a chosen error status) and loading values. observeOnceWhenFinished keeps
 * observing through LOADING values and stops after the first final one.
 */
package cz.jalmevel.et_kutils.network.vo

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

enum class Status { SUCCESS, ERROR, LOADING, ERROR_AUTHORIZATION, ERROR_CONNECTION }

/** Data with the state of its loading; [message] carries the error body. */
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?) = Resource(Status.SUCCESS, data, null)
        /**
         * The status can be set to ERROR_AUTHORIZATION or ERROR_CONNECTION instead of the plain
         * ERROR.
         */
        fun <T> error(message: String?, data: T? = null, status: Status = Status.ERROR) = Resource(status, data, message)
        fun <T> loading(data: T? = null) = Resource(Status.LOADING, data, null)
    }
}

/** Hands every value to [observer] and stops observing after the first one that isn't LOADING. */
fun <T> LiveData<Resource<T>>.observeOnceWhenFinished(owner: LifecycleOwner, observer: Observer<Resource<T>>) {
    observe(owner, object : Observer<Resource<T>> {
        override fun onChanged(t: Resource<T>) {
            // The observer is removed before the final value is handed on; LOADING values are
            // delivered too and keep the observation running.
            if (t.status != Status.LOADING) removeObserver(this)
            observer.onChanged(t)
        }
    })
}

@JvmName("observeOnceWhenFinishedOf")
fun <T> observeOnceWhenFinished(liveData: LiveData<Resource<T>>, owner: LifecycleOwner, observer: Observer<Resource<T>>) =
    liveData.observeOnceWhenFinished(owner, observer)
