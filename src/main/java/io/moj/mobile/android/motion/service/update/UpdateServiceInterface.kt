package io.moj.mobile.android.motion.service.update

import android.app.Activity

/**
 * Control surface of an update service, used by the UpdateServiceManager through the service's
 * binder.
 */
interface UpdateServiceInterface {

    /**
     * Starts (or restarts) syncing every [writingFrequencyMs] for [activity]; [updateNow] also syncs
     * at once.
     */
    fun attach(activity: Activity, writingFrequencyMs: Int, updateNow: Boolean)

    fun detach(activity: Activity)

    /**
     * Drops live connections and syncs everything again, e.g. after the signed-in user changed.
     */
    fun restart()
}
