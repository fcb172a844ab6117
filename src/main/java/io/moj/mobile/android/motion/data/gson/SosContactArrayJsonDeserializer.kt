package io.moj.mobile.android.motion.data.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import io.moj.mobile.android.motion.data.model.sos.SosContact
import java.lang.reflect.Type

/**
 * Reads the SOS contact list. The server answers {"contacts": [...]}; a bare array is read too, and
 * a missing or null list gives an empty array, so callers never get null.
 */
class SosContactArrayJsonDeserializer : JsonDeserializer<Array<SosContact>> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext): Array<SosContact> {
        val list = when {
            json == null || json.isJsonNull -> return emptyArray()
            json.isJsonArray -> json.asJsonArray
            json.isJsonObject -> json.asJsonObject.get(FIELD_CONTACTS)?.takeIf { it.isJsonArray }?.asJsonArray
                ?: return emptyArray()
            else -> throw JsonParseException("SOS contacts must be an object or an array")
        }
        return list.filter { it.isJsonObject }
            .map { context.deserialize<SosContact>(it, SosContact::class.java) }
            .toTypedArray()
    }

    companion object {
        private const val FIELD_CONTACTS = "contacts"
    }
}
