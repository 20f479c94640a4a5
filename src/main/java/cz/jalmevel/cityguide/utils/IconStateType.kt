/*
 * Chooses a list icon's state from CityguidePrefs.openedItems. getStateForItem never returns
 * DEFAULT.
 */
package cz.jalmevel.cityguide.utils

/** Whether a list icon shows its item as not yet opened or opened. */
enum class IconStateType {
    DEFAULT, NOT_OPENED, OPENED;

    companion object {
        /** An item with an icon can be marked as opened. */
        fun openable(iconUrl: String?): Boolean = !iconUrl.isNullOrBlank()

        fun getStateForItem(guid: Long): IconStateType =
            if (CityguidePrefs.openedItems.contains(guid)) OPENED else NOT_OPENED
    }
}
