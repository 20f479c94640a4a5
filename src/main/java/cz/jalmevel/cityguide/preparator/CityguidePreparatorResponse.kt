/*
 * Moshi target for the content server's JSON. Every property is nullable with a default, so an
 * absent key becomes null and the repository skips that part. Entities holds one list per table,
 * and the repository inserts parents before their children.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json
import cz.jalmevel.cityguide.config.Config

/**
 * What the content server sends: the app's configuration (in the main content) and the entities, each list
 * flat, pointing at its owner by guid.
 */
class CityguidePreparatorResponse(
    var config: Config? = null,
    var entities: Entities? = null,
    /** The address the response came from (set by the client, not sent). */
    @Json(ignore = true)
    var url: String? = null
)

class Entities(
    var section: List<Section>? = null,
    var item: List<Item>? = null,
    var attribute: List<Attribute>? = null,
    var control: List<Control>? = null,
    var option: List<Option>? = null,
    var date: List<Date>? = null,
    var contact: List<Contact>? = null
)
