package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionBrief

/** The action of a root control shown as a text item in the dashboard's toolbar. */
fun capitalControlAction(control: ControlFull, fragment: DashboardFragment): () -> Unit = {
    fragment.handleControlTypes(control, fragment.getString(R.string.dialogSettingsBtnExit))
}

/** The action of a root control shown as an icon in the dashboard's toolbar. */
fun controlMenuAction(control: ControlFull, fragment: DashboardFragment): () -> Unit = {
    fragment.handleControlTypes(control, fragment.getString(R.string.dialogSettingsBtnExit))
}

/** A section in the dashboard's toolbar opens its screen. */
fun sectionMenuAction(section: SectionBrief, fragment: DashboardFragment): () -> Unit = {
    fragment.navigator?.navigateToSection(section)
}

/**
 * The dashboard's order: by the stored position of each section (keyed by its guid); sections with no stored position
 * come after them (at maxIndex), in the order they came.
 */
fun sectionComparator(stored: Map<Int, Int>, maxIndex: Int): Comparator<SectionBrief> =
    compareBy { stored[it.guid.toInt()] ?: maxIndex }
