package io.moj.mobile.module.utility.android.io.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName

import java.io.Reader

/**
 * The JSON body of an error answer from the server.
 */
class ErrorResponse(
    @SerializedName("Message") val message: String? = null
) {
    companion object {

        /**
         * Parses an error body. A missing body, an empty one or one that is not this JSON gives
         * null.
         */
        @JvmStatic
        fun fromJson(gson: Gson, reader: Reader?): ErrorResponse? {
            if (reader == null) return null
            return try {
                reader.use { gson.fromJson(it, ErrorResponse::class.java) }
            } catch (e: JsonParseException) {
                null
            }
        }
    }
}
