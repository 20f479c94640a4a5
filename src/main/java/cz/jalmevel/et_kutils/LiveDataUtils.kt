/*
 * One-shot LiveData observation, either forever or tied to a lifecycle owner, and DoubleTrigger,
 * which merges two sources into a pair that is refreshed whenever either one changes.
 */
package cz.jalmevel.et_kutils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/** Observes until the first value, which goes to [observer]. */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(t: T) {
            // The observer removes itself before it hands the value on, so a value the callback
            // sets itself is not delivered to it again.
            removeObserver(this)
            observer.onChanged(t)
        }
    })
}

/** Observes [liveData] while this owner lives, until the first value, which goes to [onValue]. */
fun <T> LifecycleOwner.observeOnce(liveData: LiveData<T>, onValue: (T) -> Unit) {
    // Unlike the forever form, this observer goes away with the owner: if the owner is destroyed
    // before any value arrives, onValue is never called.
    liveData.observe(this, object : Observer<T> {
        override fun onChanged(t: T) {
            liveData.removeObserver(this)
            onValue(t)
        }
    })
}

/** The same, with an [Observer] (the marketplace filter dialog's form). */
fun <T> LifecycleOwner.observeOnce(liveData: LiveData<T>, observer: Observer<in T>) = observeOnce(liveData) { observer.onChanged(it) }

/** Emits the pair of the latest values whenever either source changes. */
class DoubleTrigger<A, B>(a: LiveData<A>, b: LiveData<B>) : MediatorLiveData<Pair<A?, B?>>() {
    init {
        // Each source pairs its new value with the other's current value; that value is null while
        // the other source has not emitted.
        addSource(a) { value = it to b.value }
        addSource(b) { value = a.value to it }
    }
}
