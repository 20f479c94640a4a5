package cz.jalmevel.cityguide.fragment

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.et_kutils.lets

class ItemImagePickerCallback(private val fragment: MpItemCreateFragment): ImagePickerCallback {

    override fun onError(message: String?) {
    }

    override fun onImagesChosen(images: List<ChosenImage>?) {
        // Only the first chosen image counts. pickedKey is the slot's widget index, where the kept
        // server images come first: a server image's slot replaces that image with the new one;
        // a picked image's slot replaces its path, and the trailing slot adds one.
        lets(fragment.pickedKey, images?.firstOrNull()?.originalPath) { widgetIndex: Int, path: String ->
            val kept = fragment.item.images?.filter { !fragment.removedImageUrls.contains(it.url) } ?: listOf()
            val imageIndex = if (widgetIndex < kept.size) {
                kept[widgetIndex].url?.let { fragment.removedImageUrls.add(it) }
                fragment.imagePickerPaths.size
            } else widgetIndex - kept.size
            if (fragment.imagePickerPaths.size > imageIndex) {
                fragment.imagePickerPaths?.removeAt(imageIndex)
            }
            fragment.imagePickerPaths?.add(imageIndex, path)
        }
        fragment.showData()
    }
}
