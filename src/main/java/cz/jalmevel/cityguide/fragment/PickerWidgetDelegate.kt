/*
 * Clears one photo slot when its widget reports a change. A server image is marked as removed,
 * while a locally picked path is dropped from imagePickerPaths. The fragment then redraws.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2

class PickerWidgetDelegate(private val widget: ImagePickWidget2, private val fragment: MpItemCreateFragment, private val path: String?, private val url: String?, private val index: Int) : IImagePicker2Delegate {
    override fun photoChanged(path: String?, thumbnailPath: String?) {
        // With no imageUrl the slot holds a picked path. For example, with 3 server images of
        // which 1 is removed, widget index 3 maps to 3 - 3 + 1 = 1.
        if (widget.imageUrl == null) {
            fragment.imagePickerPaths.removeAt(index - (fragment.item?.images?.size
                ?: 0) + fragment.removedImageUrls.size)
        } else {
            fragment.removedImageUrls.add(widget.imageUrl!!)
        }
        fragment.showData()
    }
}
