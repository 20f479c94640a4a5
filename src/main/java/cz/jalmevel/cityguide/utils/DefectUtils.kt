/*
 * Keeps the device's defect list in memory and mirrors it in DefectsPrefs. loadDefects restores
 * the stored list, while saveDefects rebuilds the list from a server response and writes it back.
 * Each response item becomes a Defect through toDefect, which uses only the attributes whose
 * attributeItem equals that item's guid.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Entities
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.defects.DefectsPrefs

/**
 * The defects reported from this device, as the content server last listed them.
 */
object DefectUtils {

    /**
     * Readers see an empty list until loadDefects or saveDefects runs, and only those two methods
     * assign it.
     */
    var defects: List<Defect> = listOf()
        private set

    /**
     * Reads the stored defects.
     */
    fun loadDefects() {
        defects = DefectsPrefs.getDefects() ?: listOf()
    }

    /**
     * Stores the defects of a server response ([Entities.item] with their attributes).
     */
    fun saveDefects(entities: Entities) {
        // A response without items stores an empty list, which replaces whatever was stored
        // before.
        defects = entities.item?.map { it.toDefect(entities.attribute ?: listOf()) } ?: listOf()
        DefectsPrefs.setDefects(defects)
    }
}

/**
 * The defect that this item stands for: its state is its TAG attribute, its comments its DEFECT_COMMENT attributes.
 */
fun Item.toDefect(attributes: List<Attribute>): Defect {
    val own = attributes.filter { it.attributeItem == guid }
    // Only the first TAG attribute becomes the state. A comment uses its text, or its value when
    // the text is null, and comments with neither are dropped.
    return Defect(
            guid = guid,
            title = title ?: "",
            text = text ?: "",
            place = place ?: "",
            state = own.firstOrNull { it.type == AttributeType.TAG.value }?.value,
            date = releaseDate?.time ?: 0L,
            imageUrl = thumbnailUrl,
            comments = own.filter { it.type == AttributeType.DEFECT_COMMENT.value }.mapNotNull { it.text ?: it.value },
            complete = true
    )
}
