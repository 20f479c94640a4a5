/*
 * Forwards to Glide.with for a context, fragment or view, so callers get Glide's RequestManager
 * bound to that owner.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import androidx.fragment.app.Fragment

/** Entry point of image loading: Glide's own request manager (no generated API, so no annotation processing). */
object GlideApp {
    fun with(context: Context): RequestManager = Glide.with(context)
    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)
    fun with(view: View): RequestManager = Glide.with(view)
}
