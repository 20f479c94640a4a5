/*
 * Works out the dashboard grid from resources and builds each section's tile widget. getWidget
 * takes the column count and the width as arguments rather than computing them, so callers pass in
 * the results of numberOfColumns and tileWidth.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.Bitmap
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.DashboardWidgetV4
import cz.jalmevel.cityguide.widget.DashboardWidgetV5
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** The dashboard's grid: its columns, the width of a tile, and the tile of a section. */
class DashboardLayoutUtils {

    /**
     * The column count comes from an integer resource, so it can differ by resource qualifier.
     */
    fun numberOfColumns(): Int = appContext.resources.getInteger(R.integer.dashboard_columns)

    /** The width of a tile in px: the screen's width less the grid's padding (8 dp each side), shared by the columns. */
    fun tileWidth(columns: Int): Int = (appContext.resources.displayMetrics.widthPixels - 2 * 8.getDp()) / columns

    /**
     * The tile of a section: with a background picture (a piece of the cut background, or `c.tileBackgroundIconUrl`) the
     * picture tile, else the coloured tile. On the dashboard a tap opens the section; in the edit mode tiles only move.
     */
    fun getWidget(
        brief: SectionBrief,
        navigator: NavigationController?,
        columns: Int,
        width: Int,
        newItemCount: Int?,
        backgroundForTile: Bitmap?,
        isDashboard: Boolean
    ): MyDynamicWidget<*> {
        // The picture tile is used whenever any background exists, either a cut bitmap or a
        // configured background URL, so backgroundBitmap can be null here.
        val tile: BasicDashboardWidget = if (backgroundForTile != null || c.tileBackgroundIconUrl != null) {
            DashboardWidgetV5().apply { backgroundBitmap = backgroundForTile }
        } else {
            // Adds "#" to the hex colour, e.g. "ff8800" becomes "#ff8800"; a blank colour leaves
            // backgroundColorHex null.
            DashboardWidgetV4().apply { backgroundColorHex = brief.color.takeIf { it.isNotBlank() }?.let { "#$it" } }
        }
        return tile.apply {
            section = brief
            icon = Icon(brief.iconUrl, appContext.getColor(R.color.tileIconTint))
            bubbleCount = newItemCount
            // this.columns is needed because the apply block's own columns would otherwise shadow
            // the parameter.
            this.columns = columns
            computedWidth = width.toFloat()
            accessibilityClickText = brief.title
            // In edit mode no click listener is set, so a tap doesn't navigate; with a null
            // navigator a tap does nothing.
            if (isDashboard) setOnClickListener { navigator?.navigateToSection(brief) }
        }
    }
}
