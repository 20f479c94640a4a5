/*
 * Receiver form of isToday; the call inside resolves to the top-level helper with one argument,
 * not to itself.
 */
package unnamed

import java.util.Date

fun Date.isToday(): Boolean = isToday(this)
