/*
 * Fills one list row layout with a title, an optional subtitle and a left image, which is a remote
 * thumbnail, a bundled icon or nothing. Callers set the public fields first, and bind then reads
 * them and applies them to the views of the holder it gets. bind also stores that holder in
 * lastHolder, so changeIconTo can later swap the icon without a rebind. Thumbnails load through
 * Glide, with a listener that hides the row's progress bar, and getHash exposes hashForDiff for
 * comparing rows.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

import org.jetbrains.anko.dimen

import kotlin.random.Random

/**
 * A negative id is replaced by a random one, but idString is computed from the original id first,
 * so for a negative id the string form and the numeric id differ.
 */
class ListItemWidgetV2(id: Long, idString : String = id.toString()) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(if (id < 0) Random.nextLong() else id, idString) {

    /**
     * getHash returns this value unchanged, so it stays null unless a caller assigns it.
     */
    var hashForDiff: String? = null
    var titleText = ""
    /**
     * When this is null, bind skips setTextColor, so the title keeps whatever colour the view
     * already has.
     */
    var titleTextColor: Int? = getETColor(appContext, R.color.listItemTitleColor)
    /**
     * This padding in pixels goes on the left and right of both text views on every bind. The icon
     * branch then replaces it with its own value.
     */
    var paddingBetweenViewsPx = appContext.dimen(R.dimen.list_item_padding_text)
    var subtitleText = ""

    override val viewLayoutId: Int
        get() = R.layout.widget_listitem_v2

    // image
    var thumbnailUrl: String? = null
    /**
     * Applied to imageThumb at the start of every bind, before any image is set.
     */
    var imageScaleType = ImageView.ScaleType.CENTER_CROP
    // icon
    var icon: Icon? = null

    /**
     * Toggles bubbleCardView's visibility on each bind.
     */
    var showBubble: Boolean = false

    var thumbnailPath: String? = null
        set(value) { field = value }
    /**
     * When this is null, the subtitle keeps the colour its view already has.
     */
    var subtitleTextColor: Int? = null

    /**
     * When true, both left image views are hidden and the container height is forced to 65 dp.
     */
    var hideLeftIcon = false
    var hideArrowIcon = false

    /**
     * Stores the new icon and, if a holder has been bound, sets its imageThumb drawable at once.
     * Margins, padding and the background image are not touched until the next bind.
     */
    fun changeIconTo(icon : Icon){
        this.icon = icon
        lastHolder?.itemView?.findViewById<AppCompatImageView>(R.id.imageThumb)?.setImageDrawable(icon.drawable)
    }


    /**
     * Set by bind and replaced on each later bind; changeIconTo reads it.
     */
    var lastHolder: DynamicViewHolder? = null

    override fun bind(holder: DynamicViewHolder) {

        // Called first, so everything below is applied on top of it.
        super.bindDefault(holder)

        lastHolder = holder

        val item = holder.itemView

        val imageThumb = item.findViewById<AppCompatImageView>(R.id.imageThumb)
        imageThumb.scaleType = imageScaleType

        item.findViewById<TextView>(R.id.textTitle).viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                item.findViewById<TextView>(R.id.textTitle).viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

            item.findViewById<CardView>(R.id.bubbleCardView).visible(showBubble)


                item.findViewById<TextView>(R.id.textTitle).text = titleText
                titleTextColor?.let {  item.findViewById<TextView>(R.id.textTitle).setTextColor(it) }

                item.findViewById<TextView>(R.id.textTitle).setPadding(paddingBetweenViewsPx,0,paddingBetweenViewsPx,0)
                item.findViewById<TextView>(R.id.textSubtitle).setPadding(paddingBetweenViewsPx,0,paddingBetweenViewsPx,0)


                subtitleTextColor?.let { item.findViewById<TextView>(R.id.textSubtitle).setTextColor(it) }

                // The background image is hidden by default, and only the icon branch shows it
                // again.
                item.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(false)

             // Cancels any Glide request still pending on this view, so a late result for a
             // previously bound item cannot land in this row.
             GlideApp.with(appContext).clear(imageThumb)
             // A URL that is not blank takes priority over the icon. For example, a thumbnailUrl
             // of " " is blank, so an icon is used if one is set.
             if(thumbnailUrl != null && !thumbnailUrl!!.isBlank()) {

                 // Tints the spinner with the primary colour and shows it. The Glide listener or
                 // the placeholder case hides it again.
                 item.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(ContextCompat.getColor(item.context,
                         R.color.primaryEtColor), PorterDuff.Mode.SRC_IN)

                 item.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                 // The left margin is set separately, and the same vertical value is used for the
                 // top, right and bottom margins.
                 val verticalMargin = appContext.resources.getDimension(R.dimen.list_item_thumbnail_vertical_margin).toInt()
                 val leftMargin = appContext.resources.getDimension(R.dimen.list_item_thumbnail_left_margin).toInt()
                 val layoutParams = item.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams as? ViewGroup.MarginLayoutParams
                 layoutParams?.setMargins(leftMargin, verticalMargin, verticalMargin, verticalMargin)
                 item.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams = layoutParams

                 // URLs with this prefix show the bundled placeholder without any load, so the
                 // spinner is hidden at once.
                 if (thumbnailUrl!!.startsWith("placeholder://")) {
                     item.findViewById<AppCompatImageView>(R.id.imageThumb).setImageResource(R.drawable.placeholder)
                     item.findViewById<ProgressBar>(R.id.progressBar).visible(false)

                 } else {

                     // Clears the old bitmap before loading, so a recycled row does not briefly
                     // show another item's image.
                     item.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(null)

                     // When this returns null, the else branch loads the raw thumbnailUrl with the
                     // same options.
                     val imageToLoad = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)
                     if (imageToLoad != null) {
                         // Memory cache is skipped and every load is served through the disk
                         // cache. The bitmap is 65 dp wide at the original height; the target is the
                         // thumbnail view, so a rebind cancels the load.
                         GlideApp.with(appContext)
                             .asBitmap()
                                 .load(imageToLoad)
                                 .diskCacheStrategy(DiskCacheStrategy.ALL)
                                 .skipMemoryCache(true)
                                 .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                                 .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                                 .listener(defaultListenerBitmap(item.findViewById(R.id.progressBar)))
                                 .override(getDp(65), Target.SIZE_ORIGINAL)
                                 .into(item.findViewById<AppCompatImageView>(R.id.imageThumb))
                     } else {

                         // Uses the same request as above, but the model is the URL string itself.
                         GlideApp.with(appContext)
                                 .asBitmap()
                                 .load(thumbnailUrl!!)
                                 .diskCacheStrategy(DiskCacheStrategy.ALL)
                                 .skipMemoryCache(true)
                                 .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                                 .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                                 .listener(defaultListenerBitmap(item.findViewById(R.id.progressBar)))
                                 .override(getDp(65), Target.SIZE_ORIGINAL)
                                 .into(item.findViewById<AppCompatImageView>(R.id.imageThumb))
                     }
                     setPadding(item.findViewById<AppCompatImageView>(R.id.imageThumb), listOf(0))
                 }

             } else if(this.icon != null){

                 // The icon layout uses its own text padding instead of paddingBetweenViewsPx.
                 val paddingPx = appContext.dimen(R.dimen.list_item_padding_text_icon)
                 item.findViewById<TextView>(R.id.textTitle).setPadding(paddingPx,0,paddingPx,0)
                 item.findViewById<TextView>(R.id.textSubtitle).setPadding(paddingPx,0,paddingPx,0)

                 // The margins come from icon-specific dimensions, applied in the same pattern as
                 // for thumbnails.
                 val verticalMargin = appContext.resources.getDimension(R.dimen.list_item_icon_vertical_margin).toInt()
                 val leftMargin = appContext.resources.getDimension(R.dimen.list_item_icon_left_margin).toInt()
                 val layoutParams = item.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams as? ViewGroup.MarginLayoutParams
                 layoutParams?.setMargins(leftMargin, verticalMargin, verticalMargin, verticalMargin)
                 item.findViewById<AppCompatImageView>(R.id.imageThumb).layoutParams = layoutParams

                 item.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(true)
                 // When iconBackgroundIconUrl on c is non-null, that image is drawn behind the
                 // icon with iconBackgroundInset. Otherwise the background drawable is cleared.
                 if(c.iconBackgroundIconUrl != null) {
                     setPadding(item.findViewById<AppCompatImageView>(R.id.imageThumbBg), c.iconBackgroundInset)
                     item.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(Icon(c.iconBackgroundIconUrl).drawable)
                 }else{
                     item.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(null)
                 }
                 setPadding(item.findViewById<AppCompatImageView>(R.id.imageThumb), c.iconInset)
                 // The non-null check in the branch condition guarantees that icon is set here.
                 item.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(this.icon!!.drawable)
             }
                 // Runs after the image branches, so it hides whatever they have just set up.
                 if (hideLeftIcon) {
                     item.findViewById<AppCompatImageView>(R.id.imageThumb).visible(false)
                     item.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(false)
                     item.findViewById<ConstraintLayout>(R.id.container).layoutParams.height =
                             getDp(65)
                 } else {
                     // Only imageThumb is shown again. imageThumbBg keeps the visibility the
                     // branches gave it.
                     item.findViewById<AppCompatImageView>(R.id.imageThumb).visible(true)
                 }

                 item.findViewById<AppCompatImageView>(R.id.imgArrow).visible(!hideArrowIcon)

                 // Only an empty string hides the subtitle. A subtitle made only of spaces is
                 // still shown.
                 if (subtitleText.length > 0) {
                     item.findViewById<TextView>(R.id.textSubtitle).visible(true)
                     item.findViewById<TextView>(R.id.textSubtitle).text = subtitleText
                 } else {
                     item.findViewById<TextView>(R.id.textSubtitle).visible(false)
                 }

     }

     /**
      * Returns null when hashForDiff was never set.
      */
     override fun getHash(): String? {
         return hashForDiff
     }

     // hides the progress bar once the bitmap has loaded or failed
     private fun defaultListenerBitmap(progressBar: View) = object : RequestListener<Bitmap> {
          // Returning false lets Glide go on and show the error placeholder on the target.
          override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
               progressBar.visible(false)
               return false
          }

          // Returning false lets Glide set the loaded bitmap on imageThumb itself.
          override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
               progressBar.visible(false)
               return false
          }
     }

}
