/*
 * Waits until the detail screen's full item is loaded, then opens the system share sheet once with
 * the item's title and address, and stops listening right away.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.model.ItemFull

/** Shares the item (title and its online address) once the full item has loaded, then stops observing. */
class ShareObserver(val fragment: DetailFragment) : Observer<ItemFull?> {
    override fun onChanged(item: ItemFull?) {
        item ?: return
        // Detaching before sharing means a later emission of itemEager cannot open the share sheet
        // a second time.
        fragment.viewModel.itemEager.removeObserver(this)
        // Null title and blank url are dropped: title "Museum" with url "" gives "Museum", and
        // with url "x" gives "Museum\nx".
        val text = listOfNotNull(item.title, item.url?.takeIf { it.isNotBlank() }).joinToString("\n")
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, item.title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        fragment.startActivity(Intent.createChooser(sendIntent, "Sdílet pomocí"))
    }
}
