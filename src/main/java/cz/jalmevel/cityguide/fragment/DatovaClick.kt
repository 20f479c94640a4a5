/*
 * Click listener that shares an attribute's value as plain text through the system share sheet,
 * started from the detail fragment. The other constructor values are held as public properties,
 * and the click does not read them.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class DatovaClick(val attribute: Attribute,
                                  val model: MyDynamicWidgetListModel,
                                  val fragment: DetailFragment,
                                  val item: ItemFull,
                                  val mainImage:Triple<Long, String, String?>?,
                                  val poiItems:List<ItemFull>?) : View.OnClickListener {
    override fun onClick(view: View) {
        // This is a plain-text send intent, and attribute.value becomes the shared text as is.
        val sendIntent: Intent = Intent().apply {
            // ACTION_SEND with a text/plain type lets every app that accepts plain text appear in
            // the chooser.
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, attribute.value)
        }

        // The chooser makes the user pick a target app on each share instead of going straight to
        // a saved default.
        fragment.startActivity(Intent.createChooser(sendIntent, "Sdílet pomocí"))
    }
}
