package io.moj.mobile.module.utility.android.io.network

import com.google.gson.Gson
import com.google.gson.JsonParseException

import io.moj.java.sdk.model.response.RegistrationResponse

import retrofit2.Response

import java.io.IOException

object RegistrationUtils {

    private val gson = Gson()

    /**
     * The RegistrationResponse a registration, password or phone call answered with: the body of
     * a successful answer, otherwise the error body parsed as one. Null when there is no response,
     * or the error body is missing or not that JSON.
     */
    fun buildResponse(response: Response<*>?): RegistrationResponse? {
        if (response == null) return null
        (response.body() as? RegistrationResponse)?.let { return it }
        return try {
            response.errorBody()?.charStream()?.use { gson.fromJson(it, RegistrationResponse::class.java) }
        } catch (e: JsonParseException) {
            null
        } catch (e: IOException) {
            null
        }
    }
}
