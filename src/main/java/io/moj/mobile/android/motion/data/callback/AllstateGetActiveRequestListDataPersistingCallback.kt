package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import retrofit2.Callback

/**
 * Stores the user's roadside requests that are not finished (an empty answer only clears what is
 * stored, with withDelete), then hands the answer to [callback].
 */
class AllstateGetActiveRequestListDataPersistingCallback(
    app: App?,
    callback: Callback<List<AllstateActiveRequestResponse>>?
) : DataPersistingCallback<List<AllstateActiveRequestResponse>>(app, callback)
