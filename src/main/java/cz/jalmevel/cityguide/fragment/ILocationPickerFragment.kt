/*
 * Callback contract implemented by the fragment that hosts a location picker.
 */
package cz.jalmevel.cityguide.fragment

/** The parent of a LocationPickerFragment: hears the picked place and the picker's closing. */
interface ILocationPickerFragment {
    /**
     * A coordinate is null when its field isn't a number.
     */
    fun locationPicked(lat: Double?, lon: Double?)
    fun back()
}
