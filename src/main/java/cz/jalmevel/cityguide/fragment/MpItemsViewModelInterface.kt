/*
 * Gives code that holds only this interface the screen's MpItemsViewModel, which may be null.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.viewModel.MpItemsViewModel

/** A screen of marketplace items, whose filter dialog edits the categories of its view model. */
interface MpItemsViewModelInterface {
    val mpItemsViewModel: MpItemsViewModel?
}
