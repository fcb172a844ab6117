package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the outcome of creating or updating a glovebox document to the listener. Every failure
 * (client or server error, no response) goes to onApiCreateUpdateDocumentError, so the listener
 * can close its progress and say so.
 */
class CreateUpdateDocumentCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = true
) : BaseCallback<Document>(listener, requestCode, isUserTriggered)
        where T : BaseFragment, T : CreateUpdateDocumentCallback.Listener {

    override fun onResponseSuccess(call: Call<Document>, response: Response<Document>) {
        listener.onApiCreateUpdateDocumentSuccess(call, response)
    }

    override fun onResponseError(call: Call<Document>, response: Response<Document>) {
        listener.onApiCreateUpdateDocumentError(call, response)
    }

    override fun onResponseServerError(call: Call<Document>, response: Response<Document>) {
        listener.onApiCreateUpdateDocumentError(call, response)
    }

    override fun onResponseFailure(call: Call<Document>, t: Throwable) {
        listener.onApiCreateUpdateDocumentError(call, null)
    }

    interface Listener {
        fun onApiCreateUpdateDocumentSuccess(call: Call<Document>?, response: Response<Document>?)
        fun onApiCreateUpdateDocumentError(call: Call<Document>?, response: Response<Document>?)
    }
}
