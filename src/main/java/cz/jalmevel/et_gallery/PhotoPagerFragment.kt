/*
 * Shows photos full-screen in a ViewPager. newInstance packs the list, the selected photo's id and
 * the counter flag into the arguments, and onViewCreated reads them back. onViewCreated then
 * builds the adapter, opens the page of the selected id and keeps an "n / total" counter in step
 * with swipes. Each page is a plain ImageView that Glide fills from the photo's local uri or its
 * url.
 */
package cz.jalmevel.et_gallery

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.visible
import java.io.Serializable

/** Full-screen gallery: the photos side by side, swiped one by one, opened at the selected one. */
class PhotoPagerFragment : Fragment() {

    /** A photo of the gallery: a local file's uri (path) or a url. */
    class Photo : Serializable {
        var id: Long = 0
        var path: String? = null
        var url: String? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_photo_pager, container, false)

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Expects the arguments that newInstance put there; the list is read back under the same
        // key.
        val photos = requireArguments().getSerializable(PHOTOS) as ArrayList<Photo>
        val counter = view.findViewById<TextView>(R.id.photoCounterTextView)
        // A single photo never shows the counter, even when the caller asked for it.
        val showCounter = requireArguments().getBoolean(SHOW_COUNTER) && photos.size > 1
        counter.visible(showCounter)
        view.findViewById<ViewPager>(R.id.photoViewPager).apply {
            adapter = PhotoAdapter(photos)
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // position is 0-based, so with three photos the first page reads "1 / 3".
                    counter.text = "${position + 1} / ${photos.size}"
                }
            })
            // If no photo has the selected id, indexOfFirst gives -1, and the clamp opens the
            // pager at the first photo. Staying on page 0 doesn't count as a change, so
            // onPageSelected doesn't run, and the counter is set directly afterwards.
            currentItem = photos.indexOfFirst { it.id == requireArguments().getLong(SELECTED_ID) }.coerceAtLeast(0)
            counter.text = "${currentItem + 1} / ${photos.size}"
        }
    }

    /**
     * Builds each page only when the pager asks for it; the ImageView is both the page view and
     * its key.
     */
    private class PhotoAdapter(val photos: List<Photo>) : PagerAdapter() {
        override fun getCount() = photos.size

        override fun isViewFromObject(view: View, any: Any) = view == any

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(container.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            val photo = photos[position]
            // A local path takes precedence over the url; with neither set, Glide is given null.
            GlideApp.with(container.context).load(photo.path?.let { Uri.parse(it) } ?: photo.url).into(image)
            // The image fills the whole page, and FIT_CENTER keeps the entire photo visible at its
            // own aspect ratio.
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) = container.removeView(any as View)
    }

    companion object {
        const val PHOTOS = "PHOTOS"
        const val SELECTED_ID = "SELECTED_ID"
        const val SHOW_COUNTER = "SHOW_COUNTER"

        /**
         * The list is typed ArrayList so that putSerializable can take it; Photo itself is
         * Serializable.
         */
        fun newInstance(photos: ArrayList<Photo>, selectedId: Long, showCounter: Boolean) = PhotoPagerFragment().apply {
            arguments = Bundle().apply {
                putSerializable(PHOTOS, photos)
                putLong(SELECTED_ID, selectedId)
                putBoolean(SHOW_COUNTER, showCounter)
            }
        }
    }
}
