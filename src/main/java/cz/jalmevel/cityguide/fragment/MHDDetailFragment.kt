/*
 * Shows one ItemFull passed through the fragment arguments: newInstance stores it under
 * BUNDLE_ITEM, and showData reads it back, builds a widget list (enlarged title, separator, body
 * text, a button opening the item's URL in a browser) and hands it to the adapter.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

@Deprecated("Nejspi je k nicemu a bude smazano")
class MHDDetailFragment : BaseDynamicWidgetFragmentV2() {

    override fun prepareNavigation(activity: FragmentActivity) {
        //no navig here
    }

    override fun showData() {

        // The safe cast yields null when the argument is missing or of another type, so the block
        // is skipped and an empty list is pushed.
        val item = arguments?.getSerializable(BUNDLE_ITEM) as? ItemFull

        val out = MyDynamicWidgetListModel()
        item?.let {
            out.add(TextWidget().apply {
                // Null title or text is shown as an empty string.
                text = it.title ?: ""
                textSizePx = etDimen(R.dimen.text_bigger2)
            })
            out.add(W.separatorWidget())
            out.add(TextWidget().apply {
                text = it.text ?: ""
            })
            out.add(BasicButtonWidget().apply {
                title = appContext.getString(R.string.online_detail)
                textColor = appContext.getETColor(R.color.colorAccent)
                // Context and URL are checked at click time, so a detached fragment or a null url
                // makes the click do nothing.
                setOnClickListener { _ ->
                    this@MHDDetailFragment.context?.let { cx ->
                        it.url?.let {
                            cx.startActivity(IntentUtils.browseURL(it))
                        }
                    }
                }
            })
        }
        // When the adapter is not set, the update is skipped.
        w.adapter?.updateData(out)
    }

    companion object {

        const val BUNDLE_ITEM = "BUNDLE_ITEM"

        fun newInstance(item: ItemFull): MHDDetailFragment {
            return MHDDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(BUNDLE_ITEM, item)
                }
            }
        }
    }
}
