package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull

/** One row of an item list: the item and the section it is listed in (null when it doesn't matter). */
class ListItem(val item: ItemFull?, val parentSection: SectionFull?)
