package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse

/**
 * Stores the state of one roadside request as the roadside service answers it (the request
 * poller); the screens that show the request reload from the database. Logged under [screenName].
 */
class AllStateDataPersistingCallback(app: App?, screenName: String?) :
    DataPersistingCallback<AllstateActiveRequestResponse>(app, screenName, NAME) {

    companion object {
        private const val NAME = "AllStateRequest"
    }
}
