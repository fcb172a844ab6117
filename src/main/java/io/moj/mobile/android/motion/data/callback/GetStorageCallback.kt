/*
 * Hands the entries of the user's storage to the fragment that requested them, as a plain list
 * taken from the DataResponse body. A non-2xx code below 500 gives the listener the call and the
 * response to inspect. A 5xx or a failed call reaches no listener method and only shows the
 * fragment's retry dialog.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.model.values.StorageEntry
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands every entry of the user's storage to the listener.
 */
class GetStorageCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<DataResponse<StorageEntry>>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : GetStorageCallback.Listener {

    override fun onResponseSuccess(call: Call<DataResponse<StorageEntry>>, response: Response<DataResponse<StorageEntry>>) {
        // A missing body and missing data both arrive as null, not as an empty list.
        listener.onApiGetStorageSuccess(response.body()?.data)
    }

    override fun onResponseError(call: Call<DataResponse<StorageEntry>>, response: Response<DataResponse<StorageEntry>>) {
        listener.onApiGetStorageError(call, response)
    }

    interface Listener {
        fun onApiGetStorageSuccess(storageEntries: List<StorageEntry>?)
        fun onApiGetStorageError(call: Call<DataResponse<StorageEntry>>?, response: Response<DataResponse<StorageEntry>>?)
    }
}
