/*
 * Holds one node of a filter tree together with its user state. selected and hidden are the only
 * mutable parts, and the derived properties read them on each access, so they follow the current
 * selection.
 */
package cz.jalmevel.cityguide.filters

/**
 * One entry of a filter tree: a root category (FIRST) or a value (SECOND, THIRD) compared with the items'
 * tags. [icon] is the option's icon url.
 */
class Filter(
        val text: String,
        val value: String,
        val level: FilterLevel,
        val type: FilterType = FilterType.AND,
        val icon: String? = null,
        val children: List<Filter> = emptyList()
) {
    var selected: Boolean = false
    var hidden: Boolean = false

    /**
     * Computed once, with the same locale used for the tags, so that comparisons ignore case.
     */
    val valueLowerCase: String = value.toLowerCase(LOCALE)

    /**
     * The selected, visible entries under this one: a selected second-level entry stands for its children,
     * otherwise its selected children count one by one.
     */
    val activeFiltersForSubtree: List<Filter>
        get() = children.flatMap { second ->
            if (second.selected && !second.hidden) listOf(second)
            else second.children.filter { it.selected && !it.hidden }
        }

    /** The texts of the active entries, as they stand in a saved filter's name. */
    val replaceableString: String
        get() = activeFiltersForSubtree.joinToString(", ") { it.text }

    /**
     * The new tree shares no Filter with this one, so changing its selection leaves the original
     * as it was.
     */
    fun deepCopy(): Filter = Filter(text, value, level, type, icon, children.map { it.deepCopy() }).also {
        it.selected = selected
        it.hidden = hidden
    }
}
