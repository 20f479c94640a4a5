/*
 * One-method callback that tells a screen to reload what it shows.
 */
package cz.jalmevel.cityguide.fragment

/** Told when what a screen shows has changed elsewhere (e.g. a rating was sent) and must be loaded again. */
interface IRefreshDelegate {
    fun refresh()
}
