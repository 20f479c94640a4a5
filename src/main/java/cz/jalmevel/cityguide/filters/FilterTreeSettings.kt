/*
 * Holds mutable option flags for a filter tree, each starting from the defaults below, plus two
 * shared presets built in the companion by adjusting a fresh default instance.
 */
package cz.jalmevel.cityguide.filters

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.et_kutils.etColor

class FilterTreeSettings() {
    var savePreferences = true
    var ignoreNotUsed = false
    var allCheckedByDefault = false
    var exactlyOneCheckedLast = false
    var showAllWhenNoFilter = true
    var customPostfix : String? = null
    var primaryColor = etColor(R.color.defaultSectionColor)
    var defaultValues = emptySet<String>()
    var sortBy = FilterSort.SORT_INDEX

    companion object {
        /**
         * These presets are single shared objects, so changing a field on one changes it for every
         * caller that uses that preset.
         */
        val mapboxLayer = FilterTreeSettings().apply {
            customPostfix = ControlType.MAPBOX_STYLE_CHANGE.toString()
            allCheckedByDefault = true
        }
        val mapboxStyle = FilterTreeSettings().apply {
            customPostfix = ControlType.MAPBOX_LAYER_FILTER.toString()
            exactlyOneCheckedLast = true
        }
    }
}
