/*
 * Builds a Jackson ObjectMapper with the Kotlin and Joda-Time modules registered. Each call
 * returns a new mapper.
 */
package dk.daldelia.android.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.joda.JodaModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

object ObjectMapperUtils {
    @JvmStatic
    fun getObjectMapper(): ObjectMapper {
        return ObjectMapper()
                .registerModule(KotlinModule())
                .registerModule(JodaModule())
    }
}
