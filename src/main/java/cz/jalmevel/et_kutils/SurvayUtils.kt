package cz.jalmevel.et_kutils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.et_kutils.model.Survay

object SurvayUtils {

    /**
     * @return the survey of the SurveyJS [json], or null when it isn't one
     */
    fun getSurwayFromJson(json: String): Survay? = try {
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(Survay::class.java).fromJson(json)
    } catch (e: Exception) {
        null
    }
}
