/*
 * Strips academic titles and registration numbers from names, then collapses the leftover commas
 * and spaces.
 */
package cz.jalmevel.cityguide.utils

/**
 * Titles match regardless of case, with or without their final dot, and only as whole words
 * followed by a space, a comma or the end.
 */
private val titles = Regex("""(?i)(^|\s)(Bc|BcA|Ing|Ing\. arch|Mgr|MgA|MUDr|MVDr|PhDr|RNDr|JUDr|PaedDr|ThDr|doc|prof|Ph\.D|CSc|DrSc|MBA|DiS)\.?(?=\s|,|$)""")

/** The name without academic titles: "Ing. Jan Novák, Ph.D." gives "Jan Novák". */
fun String.ignoreTituls(): String = replace(titles, " ").replace(",", " ").trim().replace(Regex("\\s+"), " ")

/** The name without a registration number in brackets or after a hash: "Jan Novák (ev. č. 12)" gives "Jan Novák". */
fun String.ignoreEvidencniCislo(): String = replace(Regex("""\(.*?\)|#\s*\d+|\b\d+\b"""), " ").trim().replace(Regex("\\s+"), " ")
