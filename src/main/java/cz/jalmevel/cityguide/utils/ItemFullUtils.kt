package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute

/** The item's attributes of the given types, in the item's order. */
fun ItemFull.extractAttrs(vararg types: AttributeType): List<Attribute> =
    attributes.filter { attribute -> types.any { it.value == attribute.type } }

/** A relative url ("/files/a.pdf") gets the configured root url in front; an absolute one stays. */
fun String.absolutizeUrlIfConfigured(): String =
    if (startsWith("/") && c.defaultRootUrl.isNotBlank()) "${c.defaultRootUrl.trimEnd('/')}$this" else this
