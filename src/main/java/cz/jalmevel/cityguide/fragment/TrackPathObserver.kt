/*
 * Stores each new track path on the fragment, then reruns its map logic.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer

internal class TrackPathObserver(
    private val fragment: SectionMapFragment
) : Observer<String> {
    override fun onChanged(t: String?) {
        fragment.trackPath = t
        fragment.logic()
    }
}
