/*
 * Builds one tutorial page as a list of widgets from its fragment arguments. newInstance packs an
 * optional title, text, image resource name and a notification flag into the arguments, and
 * showData reads them back to pick a layout. With the flag set, it shows a left-aligned title and
 * text and then notification rows. Without it, it shows a centered title with text, an image
 * widget, or the title alone. The widget provider's loadData triggers showData, and every list is
 * pushed to the provider's adapter; in notification mode, addNotification keeps rebuilding the
 * trailing rows whenever the repository live data emits.
 */
package cz.jalmevel.cityguide.fragment.tutorial

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.NotificationUtils
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.widget.TutorialImageWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class TutorialFragment : BaseDynamicWidgetFragmentV2() {
    companion object {
        const val BUNDLE_TITLE = "BUNDLE_TITLE"
        const val BUNDLE_TEXT = "BUNDLE_TEXT"
        const val BUNDLE_IMAGE_RES_NAME = "BUNDLE_IMAGE_RES_NAME"
        const val BUNDLE_NOTIFICATION = "BUNDLE_NOTIFICATION"

        fun newInstance(
            title: String? = null,
            text: String? = null,
            imageResName: String? = null,
            notification: Boolean = false
        ) = TutorialFragment().apply {
            // Only non-null strings are stored, so an absent value reads back as null in showData,
            // while the notification flag is always written.
            val bundle = Bundle().apply {
                title?.let {
                    putString(BUNDLE_TITLE, title)
                }
                putBoolean(BUNDLE_NOTIFICATION, notification)
                text?.let {
                    putString(BUNDLE_TEXT, text)
                }
                imageResName?.let {
                    putString(BUNDLE_IMAGE_RES_NAME, imageResName)
                }
            }
            arguments = bundle
        }
    }

    /**
     * The adapter is created on the hosting activity, and the activity!! throws if the fragment is
     * detached when createAdapter runs.
     */
    override val w = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        }

        override fun initAdditional() {
            super.initAdditional()
            scrollBarHeight = getDp(0)
        }

        // Loading fetches nothing here; it rebuilds the page from the arguments, so every load
        // draws the same widgets.
        override fun loadData() {
            super.loadData()
            showData()
        }
    }

    override fun showData() {
        super.showData()
        val title: String? = arguments?.getString(BUNDLE_TITLE)
        val text: String? = arguments?.getString(BUNDLE_TEXT)
        val imageResName: String? = arguments?.getString(BUNDLE_IMAGE_RES_NAME)
        // This is a nullable Boolean that is null when there are no arguments, and the == true
        // check below sends null to the non-notification layout.
        val hasNotification = arguments?.getBoolean(BUNDLE_NOTIFICATION)
        val items = MyDynamicWidgetListModel().apply {
            // Notification layout: title and text are neither centered nor weighted, and the
            // notification rows are appended after them.
            if (hasNotification == true) {
                title?.let {
                    val titleTextWidget = TextWidget().apply {
                        paddingTopPx = getDp(32)
                        typeface = Typeface.BOLD
                        this.text = it
                        textSizePx = etDimen(R.dimen.text_bigger)
                    }
                    add(titleTextWidget)
                }
                text?.let {
                    val textTextWidget = TextWidget().apply {
                        this.text = it
                        textSizePx = etDimen(R.dimen.text_normal)
                    }
                    add(textTextWidget)
                }

                // Must run after the title and text are added, because their count becomes the
                // baseline that every live-data emission trims back to.
                addNotification(this)
            } else {
                // Text without an image gives centered title and text, and an image gives the
                // title plus an image widget whose text may be null. Neither gives only the title.
                // For example, title "A" with no text and no image yields one bold centered row
                // "A".
                if (imageResName == null && text != null) {
                    title?.let {
                        val titleTextWidget = TextWidget().apply {
                            paddingTopPx = getDp(32)
                            gravity = Gravity.CENTER
                            typeface = Typeface.BOLD
                            this.text = it
                            textSizePx = etDimen(R.dimen.text_bigger)
                        }
                        add(titleTextWidget)
                    }
                    val textTextWidget = TextWidget().apply {
                        gravity = Gravity.CENTER
                        this.text = text
                        textSizePx = etDimen(R.dimen.text_normal)
                        weight = 1
                    }
                    add(textTextWidget)
                    // The same 140 dp bottom spacer ends both the text and the image layouts.
                    add(SpaceWidget().apply { heightPx = getDp(140) })
                } else if (imageResName != null) {
                    title?.let {
                        val titleTextWidget = TextWidget().apply {
                            paddingTopPx = getDp(32)
                            gravity = Gravity.CENTER
                            typeface = Typeface.BOLD
                            this.text = it
                            textSizePx = etDimen(R.dimen.text_bigger)
                        }
                        add(titleTextWidget)
                    }
                    // The image is referenced by resource name; a name that matches no resource is
                    // not checked here.
                    val icon = Icon(imageResName)
                    add(TutorialImageWidget().apply {
                        this.icon = icon
                        this.text = text
                        weight = 1
                    })
                    add(SpaceWidget().apply { heightPx = getDp(140) })
                } else {
                    val firstTextWidget = TextWidget().apply {
                        paddingTopPx = getDp(32)
                        gravity = Gravity.CENTER
                        typeface = Typeface.BOLD
                        // Falls back to an empty string, so the page still has one row when no
                        // arguments were passed.
                        this.text = title ?: ""
                        textSizePx = etDimen(R.dimen.text_bigger)
                    }
                    add(firstTextWidget)
                }
            }
        }
        // With no adapter yet, the safe call skips the update and the list is not shown.
        w.adapter?.updateData(items)
    }

    /**
     * This fragment is the lifecycle owner, so updates stop after it is destroyed. Each emission
     * replaces the rows the one before appended to the list passed in and pushes it to the adapter
     * again.
     */
    fun addNotification(items: MyDynamicWidgetListModel) {
        // Captured before observing, so rows added by later emissions can be removed down to
        // exactly this length.
        val size = items.size
        CityguidePreparatorRepository().updateContentUrlLiveData
            .observe(
                this,
                Observer { _ ->
                    while (items.size > size) items.removeAt(items.size - 1)
                    // Only two category keys produce rows, and the safe cast turns any value that
                    // is not a map into null.
                    for ((key, value) in c.settingsCategories.map) {
                        when (key) {
                            "notifikace" -> addNotifications(items, value as? Map<String, String>)
                            "notifikace_pisek" -> addNotificationsPisek(items, value as? Map<String, String>)
                        }
                    }
                    // The spacer is re-added each time because the trimming loop removed the
                    // previous one.
                    items.add(SpaceWidget().apply { heightPx = getDp(140) })
                    // The whole list, including the retained title and text rows, is pushed again.
                    w.adapter?.updateData(items)
                })
    }

    /**
     * When the fragment has no activity, this emission adds no notification rows.
     */
    private fun addNotifications(
        items: MyDynamicWidgetListModel,
        values: Map<String, String>?
    ) {
        activity?.let {
            NotificationUtils.addNotifications(items, values, it, sectionColor)
        }
    }

    private fun addNotificationsPisek(
        items: MyDynamicWidgetListModel,
        values: Map<String, String>?
    ) {
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        // nothing
    }
}
