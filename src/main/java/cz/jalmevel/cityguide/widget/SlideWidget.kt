/*
 * Shows a row of side-by-side image cards in a horizontal pager inside a RecyclerView-based
 * dynamic widget. bind sets the row height and, when list is set, gives the pager a new
 * ImagePagerAdapter built from the styling fields. The adapter inflates one card per SliderItem,
 * fills its texts, loads one image with Glide and attaches the item's click listener. The styling
 * fields are copied into the adapter only when bind runs, so they must be set before it.
 */
package cz.jalmevel.cityguide.widget

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.load.engine.DiskCacheStrategy

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import kotlinx.android.synthetic.main.slider_view.view.*
import kotlinx.android.synthetic.main.widget_slide.view.*

class SlideWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_slide
    var list: ArrayList<SliderItem>? = null

    // WRAP_CONTENT lets the row size to its content, while a pixel value fixes the row height.
    var heightPx = RecyclerView.LayoutParams.WRAP_CONTENT
    var cornerRadiusPx = getDp(0f)
    var spaceBetweenImagesPx = getDp(0)
    // This is the fraction of the pager width each page takes, so 0.4 shows two and a half cards
    // at a time.
    var pageWidthPercent = 0.4f
    var textGravity = Gravity.CENTER_VERTICAL

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            // The cast requires the item view to sit in a RecyclerView. Assigning layoutParams
            // back applies the new height.
            val params = layoutParams as RecyclerView.LayoutParams
            params.height = heightPx
            layoutParams = params

            // With a null list the adapter is not replaced, so the pager keeps any adapter it
            // already had.
            list?.let { items ->
                viewPager.adapter = ImagePagerAdapter(
                    listImagesRes = items,
                    cornerRadiusPx = cornerRadiusPx,
                    spaceBetweenImagesPx = spaceBetweenImagesPx,
                    pageWidth = pageWidthPercent,
                    textGravity = textGravity
                )
            }
        }
    }

    data class SliderItem(
        var topText: String = "",
        var bottomText: String = "",
        var imageRes: Int? = null,
        var url: String? = null,
        var path: String? = null,
        var onClick: View.OnClickListener? = null
    )

    class ImagePagerAdapter(
        val listImagesRes: ArrayList<SliderItem>,
        val cornerRadiusPx: Float,
        val spaceBetweenImagesPx: Int,
        val pageWidth: Float = 0.4f,
        val textGravity: Int = Gravity.CENTER_VERTICAL
    ) : PagerAdapter() {
        override fun getCount(): Int {
            return listImagesRes.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            // The page object is the same view that instantiateItem added, so it can be removed
            // directly.
            container.removeView(view as View)
        }

        /**
         * Every position returns the same width fraction.
         */
        override fun getPageWidth(position: Int): Float {
            return pageWidth
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(container.context).inflate(R.layout.slider_view, null)
            view.cardView.radius = cornerRadiusPx
            // Only the first card gets a left margin, but every card gets a right margin, so each
            // gap is one space wide. With 8px this gives 8 | card | 8 | card | 8.
            if (position == 0) {
                (view.cardView.layoutParams as? FrameLayout.LayoutParams)?.leftMargin =
                    spaceBetweenImagesPx
            }
            (view.cardView.layoutParams as? FrameLayout.LayoutParams)?.rightMargin =
                spaceBetweenImagesPx
            view.textLinearLayout?.gravity = textGravity

            // A blank top text hides its view instead of leaving an empty line.
            if (listImagesRes[position].topText.isBlank()) {
                view.topTextView.visible(false)
            } else {
                view.topTextView.visible(true)
                view.topTextView.text = listImagesRes[position].topText
            }
            view.bottomTextView.text = listImagesRes[position].bottomText

            // Image source priority: drawable resource, then local file, then URL
            val imageRes = listImagesRes[position].imageRes
            if (imageRes != null) {
                GlideUtils.load(imageRes, view.appCompactImageView, null, getAppContext(), true)
            } else {
                // The URL is only tried when path is null or blank. A non-blank path whose file
                // cannot be resolved loads nothing and never falls back to the URL.
                val path = listImagesRes[position].path
                if (!path.isNullOrBlank()) {
                    val file = PreparatorUtils.getLocalFilePath(path)
                    if (file != null) {
                        GlideApp.with(getAppContext())
                            .asBitmap()
                            .load(file)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .into(view.appCompactImageView)
                    }
                } else {
                    val url = listImagesRes[position].url
                    if (!url.isNullOrBlank()) {
                        GlideUtils.load(url, view.appCompactImageView, null, getAppContext(), true)
                    }
                }
            }
            // A null onClick sets no listener on the card.
            view.cardView.setOnClickListener(listImagesRes[position].onClick)
            // The added view is also returned as the page key, and isViewFromObject relies on that
            // identity.
            container.addView(view)

            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return obj === view
        }
    }
}
