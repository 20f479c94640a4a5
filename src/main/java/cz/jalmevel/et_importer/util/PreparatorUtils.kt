/*
 * Maps downloaded content to files in a folder under the app's files directory. fileNameForUrl
 * gives the name a download is stored under. The lookups return a file only when a regular file
 * exists there, and null tells the caller there is no local copy.
 */
package cz.jalmevel.et_importer.util

import cz.jalmevel.et_kutils.appContext
import java.io.File

/** Where the import keeps the files it downloads (images, attachments, GPX tracks) and how the app finds them again. */
object PreparatorUtils {

    private const val FOLDER = "preparator"

    /** The folder of the downloaded files. */
    fun folder(): File = File(appContext.filesDir, FOLDER)

    /** The file name under which the content at [url] is stored. */
    fun fileNameForUrl(url: String): String =
        url.substringBefore('?').substringAfterLast('/').ifBlank { "file" }.let { "${url.hashCode().toUInt()}_$it" }

    /** The stored file of a relative [path] (a `StringPath.value`), or null if there is none. */
    fun getLocalFilePath(path: String): File? =
        File(folder(), path.removePrefix("/")).takeIf { it.isFile }

    /** The stored copy of the image at [url] for Glide to load instead of the URL, or null if there is none. */
    fun getImageToLoadByGlide(url: String?): Any? {
        if (url.isNullOrBlank()) return null
        return File(folder(), fileNameForUrl(url)).takeIf { it.isFile }
    }
}
