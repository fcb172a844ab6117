/*
 * Extends the base fragment for fragments backed by a BaseVM: once the activity is created,
 * executeBindings observes the view model's loading progress and toast events on the view
 * lifecycle. ProgressObserver turns each Progress state into showing or dismissing the progress
 * dialog, or into error handling. Network exceptions go to handleNetworkException and other
 * exceptions go to a handler the caller supplies. Retry and cancel with request codes are no-ops
 * here, so syncData is never reached through them.
 */
package io.moj.mobile.android.motion.ui

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Observer
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.io.network.NetworkException
import java.util.HashSet

abstract class BaseMVVMFragment<VM : BaseVM> : BaseFragment() {

    companion object {
        const val DEFAULT_REQUEST_CODE = -1
    }

    abstract val viewModel: VM

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        executeBindings(viewModel)
    }

    open fun executeBindings(viewModel: VM) {
        // The default observer treats progress as user-triggered, uses request code -1 and ignores
        // non-network errors.
        viewModel.loadingProgress.observe(viewLifecycleOwner, ProgressObserver(true, DEFAULT_REQUEST_CODE))
        viewModel.toastEvent.observe(viewLifecycleOwner, Observer {
            // If the fragment has no context when the event arrives, the toast is skipped.
            Toast.makeText(context ?: return@Observer, it.message, it.duration).show()
        })
    }

    fun showProgress(text: String) {
        dialogHelper?.showProgress(text)
    }

    fun dismissProgress() {
        dialogHelper?.dismissProgress()
    }

    inner class ProgressObserver(
        private val triggeredByUser: Boolean,
        private val requestCode: Int,
        private val exceptionHandler: (Exception) -> Unit = {}
    ) : Observer<Progress> {
        // A null progress or an unlisted subtype falls to the empty branch and does nothing.
        override fun onChanged(progress: Progress?) = when (progress) {
            is Progress.Loading -> showProgress(progress.text)
            is Progress.Error -> {
                Log.d(TAG, "Caught Progress.Error", progress.exception)
                if (progress.exception is NetworkException) {
                    handleNetworkException(triggeredByUser, requestCode, progress.exception)
                } else {
                    exceptionHandler(progress.exception)
                }
            }
            is Progress.Nothing -> dismissProgress()
            else -> {
            }
        }
    }

    override fun onRetryRequest(requestCodes: HashSet<Int>) {}

    override fun onCancelRequest(requestCodes: HashSet<Int>) {}

    /**
     * Each listed branch dismisses progress first. An exception type not listed here leaves the
     * dialogs untouched.
     */
    open fun handleNetworkException(isUserTriggered: Boolean, requestCode: Int, networkException: NetworkException) {
        when (networkException) {
            is NetworkException.SSLPeerException -> {
                dialogHelper?.dismissProgress()
                dialogHelper?.showSslErrorRetryError(isUserTriggered, requestCode)
            }

            is NetworkException.TimedOutException -> {
                dialogHelper?.dismissProgress()
                dialogHelper?.showTimedOutError(isUserTriggered, requestCode)
                // Only timeouts are also reported to analytics.
                trackEvent(Event.TIMEOUT)
            }

            is NetworkException.ServerUnreachableException -> {
                dialogHelper?.dismissProgress()
                dialogHelper?.showNetworkError(isUserTriggered, requestCode)
            }

            is NetworkException.HttpCallException -> {
                // A server error offers a retry; any other HTTP failure shows the server's message.
                dialogHelper?.dismissProgress()
                if (networkException.isServerError()) {
                    dialogHelper?.showRetryError(isUserTriggered, requestCode)
                } else {
                    dialogHelper?.showErrorMessageDialog(R.string.dialog_title_network_error,
                        networkException.errorResponse?.message ?: getString(R.string.error_server_long), true)
                }
            }
        }
    }
}
