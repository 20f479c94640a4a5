/*
 * Builds Glide request listeners that hide a loading indicator once a bitmap load ends either way,
 * and on failure also run the caller's callback.
 */
package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** Glide listener for a picture with a progress view: hides the progress when done, runs onFailed when the load fails. */
object DefaultBitmapListener {

    fun instance(progressBar: View?, onFailed: (() -> Unit)? = null): RequestListener<Bitmap> = object : RequestListener<Bitmap> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            onFailed?.invoke()
            // Returning false lets Glide go on and hand the failure to the target, which can show
            // its error placeholder.
            return false
        }

        override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            // False here means Glide still delivers the bitmap to the target, which displays it.
            return false
        }
    }
}
