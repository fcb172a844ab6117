package io.moj.mobile.module.utility.android.io.network

import retrofit2.Response

import java.io.IOException

/**
 * An answer the client cannot use, such as an error status where success was expected.
 */
class UnexpectedServerErrorException(
    val code: Int,
    message: String
) : Exception(message) {

    companion object {

        /**
         * The message holds the status, its reason and the error body when it can be read.
         */
        @JvmStatic
        fun fromResponse(response: Response<*>?): UnexpectedServerErrorException {
            if (response == null) return UnexpectedServerErrorException(0, "No response")
            val body = try {
                response.errorBody()?.string()
            } catch (e: IOException) {
                null
            }
            val text = StringBuilder("HTTP ").append(response.code())
            if (!response.message().isNullOrEmpty()) text.append(' ').append(response.message())
            if (!body.isNullOrEmpty()) text.append(": ").append(body)
            return UnexpectedServerErrorException(response.code(), text.toString())
        }
    }
}
