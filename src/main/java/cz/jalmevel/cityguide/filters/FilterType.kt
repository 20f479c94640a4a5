/*
 * Maps an option's numeric type to the way the filter combines.
 */
package cz.jalmevel.cityguide.filters

/**
 * How a filter combines (an option's `type`): a root of type AND restricts the items, one of type OR admits
 * them; a third-level EXCLUDE_AREA entry is a map layer.
 */
enum class FilterType(val value: Int) {
    AND(1), OR(2), EXCLUDE_AREA(3);

    /**
     * fromInt(null) and fromInt(4) both give AND.
     */
    companion object {
        /** The type of an option; an option without a known type is AND. */
        fun fromInt(value: Int?): FilterType = values().firstOrNull { it.value == value } ?: AND
    }
}
