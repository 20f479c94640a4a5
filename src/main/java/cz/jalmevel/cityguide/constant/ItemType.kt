/*
 * Maps item type numbers to names; fromInt gives null for null or an unlisted number such as 4.
 */
package cz.jalmevel.cityguide.constant

/** Kinds of items; the intent's item type of a deep link carries `value` (7 opens the defect screen). */
enum class ItemType(val value: Int) {
    REGULAR(0),
    EVENT(1),
    PLACE(2),
    MARKETPLACE(3),
    DEFECT(7);

    companion object {
        fun fromInt(value: Int?): ItemType? = values().firstOrNull { it.value == value }
    }
}
