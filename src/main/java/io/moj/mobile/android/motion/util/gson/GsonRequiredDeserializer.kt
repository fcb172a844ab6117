package io.moj.mobile.android.motion.util.gson

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads a [GsonRequired] model with [gson], then checks its [GsonRequired.Required] fields,
 * superclasses' included. [gson] must not have this deserializer registered, or reading would
 * come back here.
 *
 * @throws JsonParseException when a required field is missing or null
 */
class GsonRequiredDeserializer(private val gson: Gson) : JsonDeserializer<GsonRequired> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): GsonRequired? {
        val value: GsonRequired = gson.fromJson(json, typeOfT) ?: return null
        var type: Class<*>? = value.javaClass
        while (type != null && type != Any::class.java) {
            type.declaredFields
                .filter { it.isAnnotationPresent(GsonRequired.Required::class.java) }
                .forEach { field ->
                    field.isAccessible = true
                    if (field.get(value) == null) {
                        throw JsonParseException("${value.javaClass.simpleName}.${field.name} is required")
                    }
                }
            type = type.superclass
        }
        return value
    }
}
