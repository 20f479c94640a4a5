package cz.jalmevel.et_importer.data.type

import java.io.Serializable

/** A path of a file that the import stored on the device, relative to the app's files folder. */
data class StringPath(val value: String) : Serializable
