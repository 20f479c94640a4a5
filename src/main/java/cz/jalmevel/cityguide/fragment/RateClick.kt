/*
 * Handles the rate button of a detail. A signed-out user is offered the profile screen, and a
 * signed-in one gets the rating dialog for the attribute's guid. The delegate passed to the dialog
 * holds the two widgets, so a sent rating reloads what shows it.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.RatingWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Opens the rating dialog for the attribute's value, but only for signed-in users.
 */
internal class RateClick(
    private val ratingWidget: RatingWidget,
    private val ratingCommentaryWidget: RatingCommentaryWidget,
    private val attribute: Attribute,
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    item: ItemFull,
    mainImage: Triple<Long, String, String?>?,
    poiItems: List<ItemFull>?
) : View.OnClickListener {

    /**
     * Authorization is checked at each click, so signing in later takes effect without rebuilding
     * the button.
     */
    override fun onClick(view: View?) {
        // Signed-out users get a yes/no dialog instead, and confirming leads to the
        // profile-not-verified screen. The return keeps the rating dialog closed for them.
        if (!FirebaseAuthUtils.isAuthorized()) {
            // The title is read through the fragment and the text through the application context.
            // With no fragment context, no dialog shows.
            fragment.context?.showYesNoDialog(fragment.getString(R.string.no_authorized_title), appContext.getString(R.string.no_authorized_text_rating), { _, _ ->
                fragment.navigator?.navigateToProfileNotVerified()
            })

            return
        }


        // A null attribute value or a null navigator opens nothing.
        attribute.value?.let { guid ->
            fragment.navigator?.navigateToRatingDialogFragment(guid, object: IRefreshDelegate {
                // Reloads both widgets so the new rating and commentary show once the dialog
                // reports back.
                override fun refresh() {

                    ratingWidget.reload()
                    ratingCommentaryWidget.reload()
                }
            })

        }
    }
}
