/*
 * LiveData observer for a detail screen's item. A loaded item goes to the fragment's logic; a null
 * one shows a toast and closes the screen.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Toast
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.appContext

/** Shows the item loaded by its guid; an item that isn't there is reported as unavailable and the screen is left. */
class EagerObserver(val fragment: DetailFragment) : Observer<ItemFull?> {
    override fun onChanged(item: ItemFull?) {
        if (item != null) {
            fragment.logic(item)
        } else {
            Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
            // If the fragment is already detached, activity is null and the screen is not closed.
            fragment.activity?.onBackPressed()
        }
    }
}
