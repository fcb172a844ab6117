package io.moj.mobile.android.motion.ui

/**
 * The state of a view model's background work, as [BaseMVVMFragment] shows it: a progress dialog
 * with [Loading.text], the error handling for [Error.exception], or no dialog at all.
 */
sealed class Progress {

    data class Loading(val text: String) : Progress()

    data class Error(val exception: Exception) : Progress()

    object Nothing : Progress()
}
