/*
 * Rebuilds the new-events overview whenever sections or saved filters change by attaching a fresh
 * filter-tree observer for each pair. Only one such observer is attached at a time. The two Ref
 * holders are passed through unchanged, so every observer it creates shares the same section and
 * filter slots with the fragment.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.network.experimental.Tupple2
import java.util.TreeMap
import kotlin.jvm.internal.Ref

/**
 * For each new pair of sections and saved filters, hands the pair to a ShowDataFilterObserver on the section's
 * filter tree, which builds the overview; the observer of the previous pair is removed.
 */
class ShowDataTupleObserver(
        private val fragment: NewEventsFragment,
        private val sections: Ref.ObjectRef<List<SectionFull>?>,
        private val filters: Ref.ObjectRef<TreeMap<String, Set<String>>?>
) : Observer<Tupple2<List<SectionFull>, TreeMap<String, Set<String>>?>> {

    /**
     * The filter-tree observer attached for the latest pair, or null before the first pair
     * arrives.
     */
    private var current: ShowDataFilterObserver? = null

    override fun onChanged(tuple: Tupple2<List<SectionFull>, TreeMap<String, Set<String>>?>) {
        // Without this removal, the observers of older pairs would stay on filterTree and would
        // also answer its changes with stale data.
        current?.let { fragment.sectionViewModel.filterTree.removeObserver(it) }
        // The pair is copied into a Tupple2 whose first type is nullable, because that is the type
        // the new observer takes.
        current = ShowDataFilterObserver(fragment, sections, filters, Tupple2<List<SectionFull>?, TreeMap<String, Set<String>>?>(tuple.first, tuple.second)).also {
            // The observer is bound to the fragment's lifecycle, so it is also dropped when the
            // fragment is destroyed.
            fragment.sectionViewModel.filterTree.observe(fragment, it)
        }
    }
}
