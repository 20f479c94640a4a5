package cz.jalmevel.cityguide.filters

import java.io.Serializable

/** What a filter dialog shows: a section's tree, the map layers, the map styles or the new events' dates. */
enum class FilterUsage : Serializable { REGULAR, MAPBOX_LAYER, MAPBOX_STYLE, NEW_EVENTS }
