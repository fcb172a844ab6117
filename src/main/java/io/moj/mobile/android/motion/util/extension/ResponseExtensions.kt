/*
 * Stores network responses and call failures as NetworkRequestResponse rows, but only while the
 * SHOW_DEBUG_INFO preference is on. The internal extensions check the context and the preference,
 * which defaults to false, and then delegate to private overloads. Those overloads fetch
 * DataPersistenceManager through Koin, build the row and pass it to AsyncWriterTask for writing.
 * The current time serves as both the row id string and the timestamp.
 */
package io.moj.mobile.android.motion.util.extension

import android.content.Context
import android.util.Log

import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.model.response.ListResponse
import io.moj.mobile.android.motion.data.AsyncWriterTask
import io.moj.mobile.android.motion.data.DataPersistenceManager
import io.moj.mobile.android.motion.data.model.NetworkRequestResponse
import io.moj.mobile.android.motion.data.preferences.Preference

import org.koin.core.KoinComponent
import org.koin.core.inject

import retrofit2.Call
import retrofit2.Response

/**
 * With a null context nothing is saved.
 */
internal fun Response<*>.saveNetworkRequestResponseToDb(
    context: Context?,
    screenName: String? = null,
    callbackName: String? = null
) {
    if (context != null && Preference.SHOW_DEBUG_INFO.getBooleanValue(context, false)) {
        saveNetworkRequestResponseToDb(
            screenName = screenName,
            callbackName = callbackName
        )
    }
}

internal fun Throwable.saveNetworkRequestResponseToDb(
    context: Context?,
    call: Call<*>,
    screenName: String? = null,
    callbackName: String? = null
) {
    if (context != null && Preference.SHOW_DEBUG_INFO.getBooleanValue(context, false)) {
        saveNetworkRequestResponseToDb(
            call = call,
            screenName = screenName,
            callbackName = callbackName
        )
    }
}

private fun Response<*>.saveNetworkRequestResponseToDb(
    screenName: String? = null,
    callbackName: String? = null
) {
    // The throwaway KoinComponent gives this top-level function access to inject. The manager is
    // resolved when value is read.
    val dataManager = object : KoinComponent {
        val value: DataPersistenceManager by inject()
    }.value
    
    val rawResponse = raw()
    val now = System.currentTimeMillis()
    val responseBody = StringBuilder()

    // For list-like bodies only the size and the last element are kept. For example, a body of
    // three items records size = 3 followed by the item at index 2. Any other body is stored
    // through toString.
    if (body() is DataResponse<*> ||
        body() is ListResponse<*>) {
        (body() as DataResponse<*>).data?.let {
            responseBody.append("DataResponse / ListResponse: size = ${it.size}\n")

            if (it.isNotEmpty()) {
                responseBody.append("data in index ${it.lastIndex}:\n")
                responseBody.append(it[it.lastIndex].toString())
            }
        }
    } else {
        responseBody.append(body().toString())
    }

    // The request is identified by its tag when one is set, and by its own string otherwise. The
    // duration is the time the response was received minus the time the request was sent.
    NetworkRequestResponse(
        now.toString(),
        screenName,
        callbackName,
        now,
        "${rawResponse.request().tag() ?: rawResponse.request()}",
        rawResponse.code(),
        "${rawResponse.networkResponse()}",
        rawResponse.receivedResponseAtMillis() - rawResponse.sentRequestAtMillis(),
        responseBody.toString()
    ).run {
        AsyncWriterTask(dataManager, this).execute()
    }
}

/**
 * A failure has no response, so the call's request identifies it. The row gets the fixed code 999,
 * the stack trace in place of the network response text, a duration of 0 and the localized message
 * as its body.
 */
private fun Throwable.saveNetworkRequestResponseToDb(
    call: Call<*>,
    screenName: String? = null,
    callbackName: String? = null
) {
    val dataManager = object : KoinComponent {
        val value: DataPersistenceManager by inject()
    }.value

    val now = System.currentTimeMillis()

    NetworkRequestResponse(
        now.toString(),
        screenName,
        callbackName,
        now,
        "${call.request().tag() ?: call.request()}",
        999,
        Log.getStackTraceString(this),
        0,
        localizedMessage
    ).run {
        AsyncWriterTask(dataManager, this).execute()
    }
}
