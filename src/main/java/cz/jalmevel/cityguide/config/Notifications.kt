/*
 * Plain holders for the notification part of the configuration. Nearly every field is nullable and
 * defaults to null, and list elements may be null too, so readers must handle absent groups, names
 * and lists.
 */
package cz.jalmevel.cityguide.config

/** The notification settings of the app's configuration: push category groups and localized notifications. */
class Notifications(
    var pushCategoryGroups: List<PushCategoryGroup?>? = null,
    var localizedNotification: LocalizedNotification? = null,
    var pushCategoryGroupsNew: List<PushCategoryGroupNew>? = null
)

/**
 * Categories here carry string ids, while PushCategoryNew carries a bit index instead.
 */
class PushCategoryGroup(
    var groupName: String? = null,
    var pushCategories: List<PushCategory?>? = null
)

class PushCategory(
    var id: String? = null,
    var name: String? = null
)

class LocalizedNotification(
    var name: String? = null,
    var categories: List<LocalizedCategory?> = emptyList(),
    var locations: List<String?>? = null
)

class LocalizedCategory(
    var id: String? = null,
    var name: String? = null
)

/** A group of notification switches, each bound to a bit of the notification tag. */
class PushCategoryGroupNew(
    var groupName: String? = null,
    var groupWithCheck: Boolean? = null,
    var expandable: Boolean? = null,
    var pushCategories: List<PushCategoryNew?>? = null
)

class PushCategoryNew(
    var name: String? = null,
    var bitIndex: Int? = null
)
