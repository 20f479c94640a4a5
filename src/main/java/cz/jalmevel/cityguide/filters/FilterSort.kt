package cz.jalmevel.cityguide.filters

/** Order of a filter tree's entries: as the options come. */
enum class FilterSort { SORT_INDEX }
