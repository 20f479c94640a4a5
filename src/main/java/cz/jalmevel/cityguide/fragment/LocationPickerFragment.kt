/*
 * Inflates a two-field coordinate form with a pick button, filled from string arguments. On pick,
 * the parsed numbers go to the parent fragment and the picker pops itself. Its view teardown then
 * calls the parent's back().
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.R

/**
 * Picks a place for the parent ([ILocationPickerFragment]), laid over the parent's screen on its back stack. The place
 * is given by its coordinates, starting from the current ones; "pick" hands them to the parent and closes the picker,
 * which tells the parent through back().
 */
class LocationPickerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_location_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val latitude = view.findViewById<EditText>(R.id.latitudeEditText)
        val longitude = view.findViewById<EditText>(R.id.longitudeEditText)
        arguments?.getString(LAT)?.let { latitude.setText(it) }
        arguments?.getString(LON)?.let { longitude.setText(it) }
        // Text that isn't a number, such as "49,2" with a comma, gives null for that coordinate. A
        // parent that doesn't implement the interface receives nothing.
        view.findViewById<Button>(R.id.pickButton).setOnClickListener {
            (parentFragment as? ILocationPickerFragment)?.locationPicked(
                latitude.text.toString().toDoubleOrNull(), longitude.text.toString().toDoubleOrNull()
            )
            // Popping leads to onDestroyView, so the parent hears back() after locationPicked.
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * back() fires on every view teardown, including a system back, not only after pick.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (parentFragment as? ILocationPickerFragment)?.back()
    }

    companion object {
        private const val LAT = "LAT"
        private const val LON = "LON"

        fun newInstance(lat: Double?, lon: Double?) = LocationPickerFragment().apply {
            arguments = Bundle().apply {
                // Stored as strings so that a null stays absent and 49.2 shows as "49.2" in the
                // field.
                lat?.let { putString(LAT, it.toString()) }
                lon?.let { putString(LON, it.toString()) }
            }
        }
    }
}
