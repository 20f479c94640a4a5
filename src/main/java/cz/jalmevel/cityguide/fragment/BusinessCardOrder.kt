package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Attribute

/** Business cards in the order they were imported (by their attribute's guid). */
class BusinessCardOrder : Comparator<Attribute> {
    override fun compare(o1: Attribute, o2: Attribute): Int = o1.guid.compareTo(o2.guid)
}
