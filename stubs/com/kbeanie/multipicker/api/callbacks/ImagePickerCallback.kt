package com.kbeanie.multipicker.api.callbacks

/** STAND-IN for the image picker library (com.kbeanie:multipicker, not usable here): hears the chosen images. */
interface ImagePickerCallback {
    fun onImagesChosen(images: List<com.kbeanie.multipicker.api.entity.ChosenImage>?)
    fun onError(message: String?)
}
