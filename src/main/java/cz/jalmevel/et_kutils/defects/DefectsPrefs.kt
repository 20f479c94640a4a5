/*
 * Keeps two defect lists in the "defects" SharedPreferences, each stored as one Moshi JSON array
 * under its own key: the list loaded from the server and the unsent local defects. The unsent list
 * is updated by reading the whole list, filtering it by localId and writing it back.
 */
package cz.jalmevel.et_kutils.defects

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.et_kutils.appContext

/**
 * Stores the defects on the device: those loaded from the server and those reported here and not sent yet.
 */
object DefectsPrefs {

    private const val KEY_DEFECTS = "DEFECTS"
    private const val KEY_IN_COMPLETE_DEFECTS = "IN_COMPLETE_DEFECTS"

    /**
     * Lazy, so appContext is first read when a defect is read or written.
     */
    private val prefs by lazy { appContext.getSharedPreferences("defects", Context.MODE_PRIVATE) }

    private val adapter by lazy {
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                .adapter<List<Defect>>(Types.newParameterizedType(List::class.java, Defect::class.java))
    }

    /**
     * Null when nothing was stored yet; stored text that is not valid JSON makes Moshi throw here.
     */
    private fun read(key: String): List<Defect>? = prefs.getString(key, null)?.let { adapter.fromJson(it) }

    /**
     * apply writes to disk in the background; a read right after it already sees the new value.
     */
    private fun write(key: String, defects: List<Defect>) = prefs.edit().putString(key, adapter.toJson(defects)).apply()

    fun getDefects(): List<Defect>? = read(KEY_DEFECTS)

    fun setDefects(defects: List<Defect>) = write(KEY_DEFECTS, defects)

    fun getInCompleteDefects(): List<Defect>? = read(KEY_IN_COMPLETE_DEFECTS)

    /**
     * Keeps the defect (replacing an earlier one with its local id) until it is sent.
     */
    fun saveInCompleteDefect(defect: Defect) =
            write(KEY_IN_COMPLETE_DEFECTS, (getInCompleteDefects() ?: listOf()).filter { it.localId != defect.localId } + defect)

    fun removeInCompleteDefect(defect: Defect) =
            write(KEY_IN_COMPLETE_DEFECTS, (getInCompleteDefects() ?: listOf()).filter { it.localId != defect.localId })
}
