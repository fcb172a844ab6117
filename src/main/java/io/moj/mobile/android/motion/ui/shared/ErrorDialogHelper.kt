package io.moj.mobile.android.motion.ui.shared

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.receiver.NetworkStateBroadcastReceiver
import java.util.HashSet

/**
 * A screen's progress and error dialogs.
 *
 * A failed request is reported with its request code: [showRetryError] for a server error,
 * [showNetworkError] when the server could not be reached, [showTimedOutError] and
 * [showSslErrorRetryError]. The codes of failed requests are kept until the user answers: Retry
 * hands them to the listener's onRetryRequest (which replays them), Cancel to onCancelRequest,
 * and Settings (network errors) opens the network settings. A request the user started
 * (isUserTriggered) fails with a dialog; a background one with a snackbar offering Retry, and its
 * codes are also retried when the internet comes back.
 *
 * The listener is the screen's fragment: the dialogs go to its fragment manager. Dialogs asked for
 * while the screen is paused are shown when it resumes.
 */
class ErrorDialogHelper(
    private val context: Context,
    private val listener: Listener
) : NetworkStateBroadcastReceiver.Listener {

    interface Listener {
        fun onRetryRequest()
        fun onRetryRequest(requestCodes: HashSet<Int>)
        fun onCancelRequest()
        fun onCancelRequest(requestCodes: HashSet<Int>)
        fun onNetworkSettings()
    }

    /** Codes of the failed requests waiting for the user's answer (or for the internet). */
    private val pendingRequestCodes = HashSet<Int>()

    private var resumed = false
    private val whenResumed = ArrayList<() -> Unit>()
    private val queuedProgress = ArrayList<() -> Unit>()
    private var snackbar: Snackbar? = null

    private val fragmentManager: FragmentManager?
        get() = (listener as? Fragment)?.takeIf { it.isAdded }?.parentFragmentManager

    /** The error dialog on screen (or on its way), until the user answers it. */
    private var errorDialog: AlertDialogFragment? = null

    private val errorClickListener = DialogInterface.OnClickListener { _, which ->
        errorDialog = null
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> retry()
            DialogInterface.BUTTON_NEUTRAL -> listener.onNetworkSettings()
            else -> cancel()
        }
    }

    fun onResume() {
        resumed = true
        val actions = ArrayList(whenResumed)
        whenResumed.clear()
        queuedProgress.clear()
        actions.forEach { it() }
    }

    fun onPause() {
        resumed = false
    }

    // region Progress

    fun showProgress(@StringRes messageRes: Int) = showProgress(context.getString(messageRes))

    /** Shows the progress dialog, or changes the message of the one that shows. */
    fun showProgress(message: String) = whenResumed {
        val current = getDialog(ProgressDialogFragment.TAG) as? ProgressDialogFragment
        if (current != null && !current.isRemoving) {
            current.setMessage(message)
        } else {
            fragmentManager?.let { ProgressDialogFragment.newInstance(message, false).show(it, ProgressDialogFragment.TAG) }
        }
    }.also { if (!resumed) queuedProgress.add(whenResumed.last()) }

    fun dismissProgress() {
        whenResumed.removeAll(queuedProgress)
        queuedProgress.clear()
        dismiss(ProgressDialogFragment.TAG)
    }

    // endregion

    // region Errors

    fun showRetryError(isUserTriggered: Boolean, requestCode: Int = NO_REQUEST_CODE) =
        showRequestError(isUserTriggered, requestCode, R.string.error_server, false)

    fun showNetworkError(isUserTriggered: Boolean, requestCode: Int = NO_REQUEST_CODE) =
        showRequestError(isUserTriggered, requestCode, R.string.error_network, true)

    fun showTimedOutError(isUserTriggered: Boolean, requestCode: Int = NO_REQUEST_CODE) =
        showRequestError(isUserTriggered, requestCode, R.string.error_timed_out, false)

    fun showSslErrorRetryError(isUserTriggered: Boolean, requestCode: Int = NO_REQUEST_CODE) =
        showRequestError(isUserTriggered, requestCode, R.string.error_ssl, false)

    /** A message with an OK button, for errors that a retry would not fix. */
    fun showErrorMessageDialog(@StringRes titleRes: Int, message: String?, cancelable: Boolean) = whenResumed {
        fragmentManager?.let {
            AlertDialogFragment.Builder(context)
                .title(titleRes)
                .message(message)
                .positiveButton(R.string.ok)
                .cancelable(cancelable)
                .show(it, TAG_ERROR_MESSAGE_DIALOG)
        }
    }

    fun showErrorMessageDialog(context: Context?, @StringRes titleRes: Int, @StringRes messageRes: Int, cancelable: Boolean) =
        showErrorMessageDialog(titleRes, (context ?: this.context).getString(messageRes), cancelable)

    fun showNoInternetAvailableSnackbar() {
        val view = (listener as? Fragment)?.view ?: return
        snackbar?.dismiss()
        snackbar = ThemedSnackbar.DEFAULT.make(view, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
            .also { it.show() }
    }

    private fun showRequestError(isUserTriggered: Boolean, requestCode: Int, @StringRes messageRes: Int, offerSettings: Boolean) {
        pendingRequestCodes.add(requestCode)
        if (isUserTriggered) {
            whenResumed {
                // One dialog answers for every failed request: a second error only adds its code.
                if (errorDialog == null && getDialog(TAG_NETWORK_ERROR_DIALOG) == null) {
                    fragmentManager?.let { fm ->
                        val builder = AlertDialogFragment.Builder(context)
                            .title(R.string.dialog_title_network_error)
                            .message(messageRes)
                            .positiveButton(R.string.retry)
                            .negativeButton(R.string.cancel)
                            .cancelable(false)
                        if (offerSettings) builder.neutralButton(R.string.network_settings)
                        errorDialog = builder.build().apply {
                            setOnClickListener(errorClickListener)
                            show(fm, TAG_NETWORK_ERROR_DIALOG)
                        }
                    }
                }
            }
        } else {
            val view = (listener as? Fragment)?.view ?: return
            snackbar?.dismiss()
            snackbar = ThemedSnackbar.DEFAULT.make(view, messageRes, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry) { retry() }
                .also { it.show() }
        }
    }

    private fun retry() {
        snackbar?.dismiss()
        snackbar = null
        listener.onRetryRequest(pendingRequestCodes)
        pendingRequestCodes.clear()
    }

    private fun cancel() {
        listener.onCancelRequest(pendingRequestCodes)
        pendingRequestCodes.clear()
    }

    // endregion

    // region Dialogs

    /** Shows [dialog] under the tag of its class name. */
    fun show(dialog: DialogFragment) = show(dialog, dialog.javaClass.simpleName)

    fun show(dialog: DialogFragment, tag: String) = whenResumed {
        fragmentManager?.let { dialog.show(it, tag) }
    }

    fun getDialog(tag: String): DialogFragment? = fragmentManager?.findFragmentByTag(tag) as? DialogFragment

    /**
     * Shows [error] in the edit dialog on screen (EditTextDialogFragment.TAG), which stays open so
     * the user can correct the entry. Does nothing when no edit dialog shows.
     */
    fun setEditDialogError(error: String) {
        (getDialog(EditTextDialogFragment.TAG) as? EditTextDialogFragment)?.setError(error)
    }

    fun setEditDialogError(@StringRes errorResId: Int) = setEditDialogError(context.getString(errorResId))

    fun dismiss(tag: String) {
        getDialog(tag)?.dismissAllowingStateLoss()
    }

    // endregion

    // region Network state

    override fun onInternetAvailable() {
        snackbar?.dismiss()
        snackbar = null
        // Background requests that failed wait for the connection; a dialog waits for the user.
        if (pendingRequestCodes.isNotEmpty() && errorDialog == null && getDialog(TAG_NETWORK_ERROR_DIALOG) == null) {
            retry()
        }
    }

    override fun onInternetUnavailable() {
        showNoInternetAvailableSnackbar()
    }

    // endregion

    private fun whenResumed(action: () -> Unit) {
        if (resumed) action() else whenResumed.add(action)
    }

    companion object {
        /** The tag of the dialog for failed requests (server, network, time-out and SSL errors). */
        const val TAG_NETWORK_ERROR_DIALOG = "TAG_NETWORK_ERROR_DIALOG"
        const val TAG_ERROR_MESSAGE_DIALOG = "TAG_ERROR_MESSAGE_DIALOG"

        /** The request code of a failure reported without one. */
        const val NO_REQUEST_CODE = -1
    }
}
