/*
 * Base for section screens that take a SectionBrief from the arguments, apply its title and color,
 * and put its action-bar controls in the toolbar. The section is read in onCreate and again in
 * onActivityCreated, where the title and colors are set before the base class runs.
 * onCreateOptionsMenu then turns each ACTION_BAR_ICON control into a menu item.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

abstract class SectionWidgetFragment(accessibilityIsList : Boolean = true) : BaseDynamicWidgetFragmentV2(accessibilityIsList) {

    /**
     * The empty default keeps this non-null when the arguments carry no section.
     */
    var section : SectionBrief = SectionBrief()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The section is there for showData, which the list's creation (onCreateView) already calls.
        section = arguments?.getSerializable("BUNDLE_KEY_SECTION") as? SectionBrief ?: section
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Any exception, such as a color string Color.parseColor rejects, is swallowed, and the
        // values set so far stay.
        try {
            arguments?.let {
                it.getSerializable("BUNDLE_KEY_SECTION")?.let {
                    section = it as? SectionBrief ?: section
                    section.title?.let { sectionTitle = it }
                    section.color?.let {
                        // The color is stored without '#', so "FF0000" becomes "#FF0000".
                        sectionColor = Color.parseColor("#$it")
                        // The dark variant is updated only when a color is present, always from
                        // the newly parsed one.
                        sectionColorDark = ColorsUtils.darken(sectionColor, 12)
                    }
                }
            }
        } catch (ignored : Exception) {}
        // Called last, so the base class sees the new title and colors.
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The base menu is built first, and the section's items are added after it.
        handleControlsToolbar(section.controls)
    }

    open fun handleControlsToolbar(controls: List<ControlFull>) {
        // Controls are matched on the enum's value; other types are left out of the toolbar.
        controls.filter { it.type == ControlType.ACTION_BAR_ICON.value }.forEach {
            // A null or blank icon URL gives a capitalised text item, and any other URL an icon
            // tinted with toolbarMenuItemTint. A null value gives an empty label.
            if (it.iconUrl.isNullOrBlank()) {
                createCapitalTextMenuItem(it.value ?: "") {
                    // The tapped control is passed on with the dialogSettingsBtnExit string.
                    handleControlTypes(it, getString(R.string.dialogSettingsBtnExit))
                }
            } else {
                createMenuItem(it.value ?: "",
                        Icon(it.iconUrl, getETColor(appContext, R.color.toolbarMenuItemTint)).drawable) {
                    handleControlTypes(it, getString(R.string.dialogSettingsBtnExit))
                }
            }
        }
    }
}
