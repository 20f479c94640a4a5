package cz.jalmevel.cityguide.filters

/** Depth of a filter in the tree: roots are categories, the second and third levels are values. */
enum class FilterLevel { FIRST, SECOND, THIRD }
