/*
 * Each picker starts an activity for a result from the fragment, and that result's intent must be
 * handed to submit to reach the callback. submit copies or checks the file on the calling thread,
 * whereas the library processes chosen images on a background thread.
 */
package com.kbeanie.multipicker.api

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import java.io.File

/**
 * STAND-IN for the image picker library (com.kbeanie:multipicker, not usable here: it needs the old support library).
 * [ImagePicker] asks the gallery for an image and copies the chosen one into the app's cache; [CameraImagePicker]
 * has the camera write a new file. Either hands the local file to the callback.
 */
object Picker {
    const val PICK_IMAGE_DEVICE = 3111
    const val PICK_IMAGE_CAMERA = 4222
}

class ImagePicker(private val fragment: Fragment) {
    private var callback: ImagePickerCallback? = null

    fun setImagePickerCallback(callback: ImagePickerCallback) {
        this.callback = callback
    }

    fun pickImage() {
        fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Picker.PICK_IMAGE_DEVICE)
    }

    /** Copies the image of the gallery's answer into the cache and hands it on. */
    fun submit(data: Intent?) {
        val uri = data?.data ?: return callback?.onError("No image") ?: Unit
        try {
            val context = fragment.requireContext()
            val file = File(context.cacheDir, "picked_${System.currentTimeMillis()}_${uri.lastPathSegment?.substringAfterLast('/')}")
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            callback?.onImagesChosen(listOf(ChosenImage(file.absolutePath)))
        } catch (e: Exception) {
            callback?.onError(e.message)
        }
    }
}

class CameraImagePicker(private val fragment: Fragment) {
    private var callback: ImagePickerCallback? = null
    private var path: String? = null

    fun setImagePickerCallback(callback: ImagePickerCallback) {
        this.callback = callback
    }

    /** Starts the camera on a new file and returns its path (to keep across a restart). */
    fun pickImage(): String {
        val file = File(fragment.requireContext().getExternalFilesDir(null), "camera_${System.currentTimeMillis()}.jpg")
        path = file.absolutePath
        fragment.startActivityForResult(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)), Picker.PICK_IMAGE_CAMERA
        )
        return file.absolutePath
    }

    fun reinitialize(path: String?) {
        this.path = path
    }

    fun submit(data: Intent?) {
        val file = path?.let { File(it) }
        if (file != null && file.exists()) callback?.onImagesChosen(listOf(ChosenImage(file.absolutePath)))
        else callback?.onError("No photo")
    }
}
