/*
 * The field kinds a marketplace section can list as available or required.
 */
package cz.jalmevel.cityguide.model

/** The fields a marketplace section's items may have (BasicConf.availableParams). */
enum class MPParamsType {
    TITLE, DESCRIPTION, CATEGORIES, PRICE, WHERE, GALLERY, GPX_FILE, CONTACTS
}
