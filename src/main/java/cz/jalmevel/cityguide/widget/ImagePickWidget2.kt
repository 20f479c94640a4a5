/*
 * Binds a photo slot: the loaded image or an "add" prompt, plus a delete mark. Taps on the image
 * and on the prompt both run the same caller listener. Delete only reports nulls to the delegate;
 * the owner must clear the paths itself and rebind.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import java.io.File

/**
 * A photo slot: shows the picked file [imagePath] or the stored photo [imageUrl], or "add a photo" when empty. A tap
 * runs the button's listener (pick a photo); delete tells the [delegate] that the photo is gone.
 */
class ImagePickWidget2(key: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, key) {
    override val viewLayoutId = R.layout.widget_image_pick2

    var delegate: IImagePicker2Delegate? = null
    var imagePath: String? = null
    var imageUrl: String? = null
    /**
     * Only the owner can set this; deleting a photo does not hide the mark.
     */
    private var showDelete = false
    private var btnOnClick: View.OnClickListener? = null

    fun setShowDelete(show: Boolean) {
        showDelete = show
    }

    fun setBtnOnClick(listener: View.OnClickListener?) {
        btnOnClick = listener
    }

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        val image = view.findViewById<ImageView>(R.id.imageView)
        // A local path wins over the URL. For example, if both are set, the File is loaded and
        // imageUrl is ignored.
        val source: Any? = imagePath?.let { File(it) } ?: imageUrl
        image.visible(source != null)
        // Clearing when there is no source cancels any pending Glide load into this view and
        // removes the earlier image.
        if (source != null) Glide.with(view).load(source).into(image) else Glide.with(view).clear(image)
        view.findViewById<TextView>(R.id.addTextView).apply {
            // The prompt is visible exactly when no image is.
            visible(source == null)
            setOnClickListener(btnOnClick)
        }
        image.setOnClickListener(btnOnClick)
        view.findViewById<TextView>(R.id.deleteTextView).apply {
            visible(showDelete)
            // This leaves imagePath and imageUrl untouched, so the old photo stays on screen until
            // the delegate clears them and the row is rebound.
            setOnClickListener { delegate?.photoChanged(null, null) }
        }
    }
}
