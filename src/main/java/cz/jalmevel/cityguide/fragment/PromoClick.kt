/*
 * Shows an item's promo code in a PromoDialog when its button is clicked.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class PromoClick(val promoValue: String,
                             val model: MyDynamicWidgetListModel,
                             val fragment: DetailFragment,
                             val item: ItemFull,
                             val mainImage: Triple<Long, String, String?>?,
                             val poiItems: List<ItemFull>?) : View.OnClickListener {
    /**
     * Each click shows a new dialog, with the value passed through unchanged.
     */
    override fun onClick(view: View) {
        // The child fragment manager ties the dialog to this fragment's lifecycle, and
        // "promo_dialog" is its tag.
        PromoDialog.newInstance(promoValue).show(fragment.childFragmentManager, "promo_dialog")
    }
}
