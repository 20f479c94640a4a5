/*
 * Turns the flat option list into at most three levels of Filter. Sorting happens once, so every
 * child list keeps position order, with guid breaking ties. The default helpers build on parse.
 */
package cz.jalmevel.cityguide.filters

import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.preparator.Option

/**
 * Builds the filter tree from a control's options, which come as one list: the options without a parent (in the
 * list) are the roots, and each option's children are those that name it as `optionParent`, in `position` order.
 */
object FilterParser {

    fun parse(options: List<Option>?): List<Filter> {
        val all = options.orEmpty().sortedWith(compareBy({ it.position }, { it.guid }))
        // An option whose parent is missing from the list counts as a root.
        val guids = all.map { it.guid }.toSet()

        fun toFilter(option: Option, level: FilterLevel): Filter {
            // Options deeper than three levels are left out, which also bounds the recursion.
            val childLevel = when (level) {
                FilterLevel.FIRST -> FilterLevel.SECOND
                FilterLevel.SECOND -> FilterLevel.THIRD
                FilterLevel.THIRD -> null
            }
            // Every level scans the whole sorted list again for children.
            val children = childLevel?.let { next -> all.filter { it.optionParent == option.guid }.map { toFilter(it, next) } }
            // Text falls back from name to value to empty, and value falls back to text: name
            // "Park" with no value gives "Park" for both.
            val text = option.name ?: option.value ?: ""
            return Filter(text, option.value ?: text, level, FilterType.fromInt(option.type), option.iconUrl, children.orEmpty())
        }

        return all.filter { it.optionParent == null || it.optionParent !in guids }.map { toFilter(it, FilterLevel.FIRST) }
    }

    /** Every second- and third-level value: the defaults of a tree that starts all checked. */
    fun allAsDefaults2And3(control: ControlFull): Set<String> =
            parse(control.options).flatMap { it.children }.flatMap { listOf(it) + it.children }.map { it.value }.toSet()

    /** The last second-level value of the first root: the default of a tree with exactly one entry checked. */
    fun last2(control: ControlFull): Set<String> =
            parse(control.options).firstOrNull()?.children?.lastOrNull()?.let { setOf(it.value) } ?: emptySet()
}
