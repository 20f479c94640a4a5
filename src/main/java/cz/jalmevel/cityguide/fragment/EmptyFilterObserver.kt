/*
 * Observes filter map changes and ignores the data, only printing an empty line.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.preparator.Option

internal object EmptyFilterObserver : Observer<HashMap<Option, Boolean>> {
    override fun onChanged(t: HashMap<Option, Boolean>?) {
        println()
    }
}
