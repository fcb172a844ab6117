package io.moj.mobile.android.motion.migration.domain.model

/**
 * Why a repository call failed.
 */
sealed class Error {
    /** Any exception thrown on the way: network, server or storage. */
    data class GeneralError(val exception: Exception) : Error()
}
