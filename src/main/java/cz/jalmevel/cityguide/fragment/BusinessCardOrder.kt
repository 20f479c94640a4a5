/*
 * Orders business-card attributes by the order parsed from each one's JSON value, then by
 * position.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.BusinessCard
import cz.jalmevel.cityguide.preparator.PreparatorJson

/** Business cards by the `order` of their card (cards without one last), then in the item's order of attributes. */
class BusinessCardOrder : Comparator<Attribute> {
    private val adapter = PreparatorJson.moshi.adapter(BusinessCard::class.java)

    /**
     * A null value, bad JSON or a card with no order all give Int.MAX_VALUE, so orders 2, none, 1
     * sort as 1, 2, none.
     */
    private fun order(attribute: Attribute): Int =
        attribute.value?.let { runCatching { adapter.fromJson(it)?.order }.getOrNull() } ?: Int.MAX_VALUE

    override fun compare(o1: Attribute, o2: Attribute): Int =
        compareValuesBy(o1, o2, { order(it) }, { it.position })
}
