/*
 * Helpers for the filter feature: logging under the Filter tag, collecting the tags in use, and
 * opening the filter dialog at most once per fragment manager.
 */
package cz.jalmevel.cityguide.filters

import android.util.Log
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.fragment.FilterDialogFragmentFinal
import cz.jalmevel.cityguide.model.SectionFull

object FilterHelper {

    /** Logs a filter problem and returns [ret]. */
    fun <T> err(ret: T, msg: String): T {
        // Logged as an error; nothing is thrown.
        Log.e("Filter", msg)
        return ret
    }

    /** The lowercased TAG values of all the sections' items. */
    fun extractUsedTags(sections: List<SectionFull>): Set<String> =
            sections.flatMap { it.items }.flatMap { it.attributes }
                    .filter { it.type == AttributeType.TAG.value }
                    .mapNotNull { it.value?.toLowerCase(LOCALE) }
                    .toSet()

    /**
     * Opens the side filter dialog. [fm] must be the child fragment manager of the fragment whose view models
     * hold the filters, since the dialog reads them from its parent fragment.
     */
    fun showFilterDialog(sectionGuid: Long, color: Int, fm: FragmentManager, usage: FilterUsage) {
        // A dialog already shown under DIALOG_TAG blocks a second one, for example on a double
        // tap.
        if (fm.findFragmentByTag(DIALOG_TAG) != null) return
        FilterDialogFragmentFinal.newInstance(color, sectionGuid, usage).show(fm, DIALOG_TAG)
    }

    /**
     * The tag under which the dialog is added and later found.
     */
    const val DIALOG_TAG = "filter_dialog"
}
