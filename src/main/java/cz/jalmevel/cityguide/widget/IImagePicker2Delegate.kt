/*
 * The callback through which a photo slot reports its photo to the owner.
 */
package cz.jalmevel.cityguide.widget

/** Hears an ImagePickWidget2's photo change: a deleted photo comes as nulls. */
interface IImagePicker2Delegate {
    fun photoChanged(path: String?, thumbnailPath: String?)
}
