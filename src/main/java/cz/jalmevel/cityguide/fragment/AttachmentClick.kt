/*
 * Opens an attachment's URL in a custom tab when the object is invoked as a callback. The URL is
 * first made absolute by absolutizeUrlIfConfigured. openUrl reads attr.url on every call, so each
 * tap sees the attribute's current value.
 */
package cz.jalmevel.cityguide.fragment

import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.absolutizeUrlIfConfigured
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * This is a plain function object, so it can be passed where a () -> Unit callback is expected.
 */
class AttachmentClick(val attr: Attribute,
                         val attachments: List<*>,
                         val model: MyDynamicWidgetListModel,
                         val fragment: DetailFragment,
                         val item: ItemFull,
                         val mainImage:Triple<Long, String, String?>?,
                         val poiItems:List<ItemFull>?) : () -> Unit {
    /**
     * Invoking the object does the same as calling openUrl.
     */
    override fun invoke() {
        openUrl()
    }

    fun openUrl() {
        // A blank URL becomes null before absolutizing, so it takes the no-URL branch below.
        val url = notBlank(attr.url)?.absolutizeUrlIfConfigured()
        url?.let {
            // The tab is coloured with primaryEtColor, not with the section colour.
            ChromeTabUtils.launch(it, attachments.etColor(R.color.primaryEtColor))
        } ?: run {
            // The missing-URL notice appears only in dev or debug builds. Other builds ignore the
            // tap silently.
            if (DevPrefs.isDevOrDebug) {
                // Needs the fragment attached, since requireActivity throws otherwise; the dialog
                // shows a message and has no buttons.
                AlertDialog.Builder(fragment.requireActivity(), R.style.FilterDialogTheme).setMessage(getAppContext().getString(R.string.attribute_has_no_url)).create().show()
            }
        }
    }
}
