/*
 * Callback contract from the item editor back to the fragment that hosts it.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.MPItem

/** The parent of the item editor: hears the item that the server stored. */
interface IItemChangedDelegate {
    fun changed(item: MPItem?)
}
