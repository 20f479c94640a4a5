/*
 * Maps the server's numeric control types to names; fromInt turns a stored number back into one.
 */
package cz.jalmevel.cityguide.constant

/** Types of a section's (or the root's) controls (`ControlFull.type`). */
enum class ControlType(val value: Int) {
    FILTER(1),
    FROM_TO_FILTER(2),
    SEARCH(3),
    SORT(4),
    EMPTY_TEXT(5),
    ACTION_BAR_ICON(6),
    BUBBLE_COUNT(7),
    MAPBOX_STYLE_CHANGE(8),
    MAPBOX_LAYER_FILTER(9),
    /** `value` is the URL of more content ("stack") that is downloaded after the main import. */
    STACK(10);

    companion object {
        /**
         * Gives null for null or an unlisted number.
         */
        fun fromInt(value: Int?): ControlType? = values().firstOrNull { it.value == value }
    }
}
