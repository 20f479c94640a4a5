/*
 * Wraps the multipicker library's gallery and camera pickers for one fragment. A setup call
 * creates a picker and a pick call starts it. The result returns through the fragment's activity
 * result into handleOnActivityResult, which submits it to the matching picker so the callback gets
 * the image. The camera path from pickCamera is kept and saved, so a picker rebuilt after
 * recreation can reinitialize with it.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.kbeanie.multipicker.api.CameraImagePicker
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.Picker
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback

/**
 * Picks an image from the gallery or the camera for [fragment] and hands it to [callback]. The fragment passes its
 * activity results to [handleOnActivityResult] and its state to [saveInstanceState]/[loadInstanceState] (the camera's
 * file survives a restart).
 */
class EternalPickerHelper(private val fragment: Fragment, private val callback: ImagePickerCallback) {

    private var imagePicker: ImagePicker? = null
    private var cameraPicker: CameraImagePicker? = null
    private var cameraPath: String? = null

    fun setupGalleryPicker() {
        imagePicker = ImagePicker(fragment).apply { setImagePickerCallback(callback) }
    }

    fun pickGallery() {
        // Does nothing unless setupGalleryPicker ran first.
        imagePicker?.pickImage()
    }

    fun setupCameraPicker() {
        cameraPicker = CameraImagePicker(fragment).apply { setImagePickerCallback(callback) }
    }

    fun pickCamera() {
        // Does nothing unless setupCameraPicker ran first; the returned path is kept for
        // reinitialize when the result arrives.
        cameraPath = cameraPicker?.pickImage()
    }

    fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed picks return here, so the callback is not called for them.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // If the helper was recreated, the picker field is null, so a new picker with the same
            // callback takes the data.
            Picker.PICK_IMAGE_DEVICE -> (imagePicker ?: ImagePicker(fragment).apply { setImagePickerCallback(callback) }).submit(data)
            // The camera picker is reinitialized with the saved path before the data is submitted.
            Picker.PICK_IMAGE_CAMERA -> (cameraPicker ?: CameraImagePicker(fragment).apply { setImagePickerCallback(callback) })
                .apply { reinitialize(cameraPath) }.submit(data)
        }
    }

    fun saveInstanceState(outState: Bundle) {
        cameraPath?.let { outState.putString(KEY_CAMERA_PATH, it) }
    }

    fun loadInstanceState(savedInstanceState: Bundle?) {
        // cameraPath is changed only when a saved value exists.
        savedInstanceState?.getString(KEY_CAMERA_PATH)?.let { cameraPath = it }
    }

    companion object {
        private const val KEY_CAMERA_PATH = "EternalPickerHelper.cameraPath"
    }
}
