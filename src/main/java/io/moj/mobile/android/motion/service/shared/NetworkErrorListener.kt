package io.moj.mobile.android.motion.service.shared

/**
 * Told by the update services when a refresh fails.
 */
interface NetworkErrorListener {
    /** responseCode is the HTTP status, or null when the request did not reach the server. */
    fun onUpdateError(responseCode: Int?)
}
