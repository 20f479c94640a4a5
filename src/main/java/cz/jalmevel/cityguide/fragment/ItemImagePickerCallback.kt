package cz.jalmevel.cityguide.fragment

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.et_kutils.lets

class ItemImagePickerCallback(private val fragment: MpItemCreateFragment): ImagePickerCallback {

    override fun onError(p0: String?) {
    }

    override fun onImagesChosen(l: List<ChosenImage>?) {
        // Only the first chosen image counts. It replaces the path at pickedKey, or is inserted
        // there. pickedKey must not exceed the list size.
        lets(fragment.pickedKey, l?.firstOrNull()?.originalPath) { imageIndex: Int, path: String ->
            if (fragment.imagePickerPaths.size > imageIndex) {
                fragment.imagePickerPaths?.removeAt(imageIndex)
            }
            fragment.imagePickerPaths?.add(imageIndex, path)
        }
        fragment.showData()
    }
}
