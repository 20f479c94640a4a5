package cz.jalmevel.cityguide.filters

import java.util.Locale

/** The locale that tags, filter values and defaults are lowercased with, so that they compare. */
val LOCALE: Locale = Locale("cs", "CZ")
