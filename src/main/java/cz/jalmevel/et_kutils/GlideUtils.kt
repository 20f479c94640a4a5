/*
 * Loads images into an ImageView with Glide and keeps an optional progress bar visible until the
 * request ends, whether it succeeds or fails. Both load overloads build a request and pass it to
 * into, which adds the optional circle crop and the listener. Only the url version sets a
 * placeholder and error drawable.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

object GlideUtils {
    /** Shows a drawable resource (circle-cropped if [isCircle]); [progressBar] shows until it is there. */
    fun load(drawableRes: Int, imageView: ImageView, progressBar: ProgressBar?, context: Context, isCircle: Boolean) =
        into(GlideApp.with(context).load(drawableRes), imageView, progressBar, isCircle)

    /** Shows an image from [url] (circle-cropped if [isCircle]), with the placeholder while loading and on failure. */
    fun load(url: String?, imageView: ImageView, progressBar: ProgressBar?, context: Context, isCircle: Boolean) =
        into(GlideApp.with(context).load(url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder), imageView, progressBar, isCircle)

    /**
     * With isCircle the loaded image is cropped to a circle. The listener only shows and hides the
     * progress bar.
     */
    private fun into(request: RequestBuilder<Drawable>, imageView: ImageView, progressBar: ProgressBar?, isCircle: Boolean) {
        progressBar?.visible(true)
        (if (isCircle) request.circleCrop() else request).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                progressBar?.visible(false)
                // Returning false lets Glide carry on as usual, here by setting the error drawable
                // if one was given.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                progressBar?.visible(false)
                // Returning false lets Glide put the image into the view itself.
                return false
            }
        }).into(imageView)
    }
}
