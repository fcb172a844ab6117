package io.moj.mobile.android.motion.util

import androidx.annotation.StringRes
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.data.model.ModelStateError
import retrofit2.Response
import java.io.IOException

object ErrorUtils {

    /**
     * The known error in a failed response's body (a MessageResponse): the first recognised
     * ModelState message, else the recognised Message; null for anything else. Reads the body.
     */
    fun getModelStateError(gson: Gson?, response: Response<*>?): ModelStateError? {
        val body = readError(gson, response) ?: return null
        return ModelStateError.fromModelState(body.modelState)
            ?: body.message?.let { ModelStateError.fromError(it) }
    }

    /** The text for a failed response's known error, or defaultResId. */
    @StringRes
    fun getErrorResId(gson: Gson?, response: Response<*>?, @StringRes defaultResId: Int): Int =
        getModelStateError(gson, response)?.resId ?: defaultResId

    private fun readError(gson: Gson?, response: Response<*>?): MessageResponse? {
        if (gson == null || response == null || response.isSuccessful) return null
        return try {
            response.errorBody()?.string()?.let { gson.fromJson(it, MessageResponse::class.java) }
        } catch (e: IOException) {
            null
        } catch (e: JsonParseException) {
            null
        }
    }
}
