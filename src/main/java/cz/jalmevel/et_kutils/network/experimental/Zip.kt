/*
 * Combines two LiveData sources into one that emits a Tupple2 of their latest values, starting
 * from the moment both have emitted at least once.
 */
package cz.jalmevel.et_kutils.network.experimental

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

data class Tupple2<A, B>(val first: A, val second: B)

/** Emits both latest values each time either source changes, once both have emitted. */
fun <A, B> LiveData<A>.zip(other: LiveData<B>): LiveData<Tupple2<A, B?>> {
    val result = MediatorLiveData<Tupple2<A, B?>>()
    var a: A? = null
    var b: B? = null
    /**
     * The flags are kept apart from the values, so a null emitted by a source still counts as
     * having emitted.
     */
    var hasA = false
    var hasB = false
    fun emit() {
        @Suppress("UNCHECKED_CAST")
        if (hasA && hasB) result.value = Tupple2(a as A, b)
    }
    result.addSource(this) { a = it; hasA = true; emit() }
    result.addSource(other) { b = it; hasB = true; emit() }
    return result
}

@JvmName("zipOf")
fun <A, B> zip(first: LiveData<A>, second: LiveData<B>): LiveData<Tupple2<A, B?>> = first.zip(second)
