/*
 * Function object that starts the IntentUtils.showOnMap intent for the given coordinates; the
 * business card's map button calls it.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext

/**
 * Opens map intent
 */
internal object MapOpener: (Double, Double) -> Unit {

    override fun invoke(lat: Double, lon: Double) {
        appContext.startActivity(
            IntentUtils.showOnMap(lat, lon, "")
        )
    }
}
