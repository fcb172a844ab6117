/*
 * A tap on the delete button opens a confirmation dialog aimed back at this fragment, and its
 * RESULT_OK arrives in onActivityResult, which starts the delete through syncData. The delete
 * request runs under a progress dialog. On success the app logs out, and when logout reports back,
 * the splash screen starts on a cleared back stack and the activity finishes. Both callbacks hold
 * the fragment weakly and do nothing once it is gone. A refused or failed delete shows an error
 * that carries the delete's own request code.
 */
package io.moj.mobile.android.motion.ui.settings.deleteAccount

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.task.LogoutTask
import io.moj.mobile.android.motion.ui.featureNavigation.SplashActivityFeatureNavigator
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.module.utility.android.extension.getTAG
import io.moj.mobile.module.utility.android.os.IntentUtils
import java.lang.ref.WeakReference
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

/**
 * The last step of deleting the account: once the user confirms, the server deletes it and the
 * app signs out to its start.
 */
class DeleteAccountFinalFragment : SettingsFragment() {

    override val titleResId: Int
        get() = R.string.delete_account_title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_delete_account, container, false)
        val appName = getString(R.string.app_name_settings)
        view.findViewById<TextView>(R.id.txt_title).text = getString(R.string.delete_account_final_title, appName)
        view.findViewById<TextView>(R.id.txt_body).setText(R.string.delete_account_final_body)
        view.findViewById<Button>(R.id.btn_delete_account).apply {
            text = getString(R.string.settings_account_delete_account, appName)
            setOnClickListener { confirm() }
        }
        return view
    }

    /**
     * With no context (the fragment is detached), no dialog is shown.
     */
    private fun confirm() {
        val context = context ?: return
        AlertDialogFragment.Builder(context)
            .title(R.string.delete_account_dialog_title)
            .message(R.string.delete_account_final_body)
            .positiveButton(R.string.delete_account_dialog_button)
            .negativeButton(R.string.cancel)
            .target(this, REQUEST_CODE_CONFIRM)
            .show(fragmentManager, TAG_DIALOG_CONFIRM)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancel, or any other request code, does nothing here.
        if (requestCode == REQUEST_CODE_CONFIRM && resultCode == Activity.RESULT_OK) {
            syncData(REQUEST_CODE_API_DELETE)
        }
    }

    override fun syncData(requestCode: Int) {
        // Request codes other than the delete are handed to the superclass.
        if (requestCode != REQUEST_CODE_API_DELETE) return super.syncData(requestCode)
        val context = context ?: return
        // With no stored primary user id, nothing is sent and no progress dialog is shown.
        val userId = Preference.PRIMARY_USER.getValue(context) ?: return
        dialogHelper?.showProgress(R.string.delete_account_deleting)
        // The MojioClient is fetched from Koin at call time, and the callback holds the fragment
        // only weakly.
        getKoin().get<MojioClient>().rest().deleteUser(userId).enqueue(DeleteUserCallback(this))
    }

    private fun onAccountDeleted() {
        // When getApp() gives null, no logout is started and only the progress dialog is closed,
        // so the user stays on this screen.
        getApp()?.logout(LogoutCallback(this)) ?: dialogHelper?.dismissProgress()
    }

    private fun onSignedOut() {
        val context = context ?: return
        dialogHelper?.dismissProgress()
        // The navigator may give no intent; the activity still finishes below.
        SplashActivityFeatureNavigator(context).newIntent()?.let {
            startActivity(IntentUtils.addClearBackstackFlags(it))
        }
        // The activity finishes whether or not a splash intent was started.
        activity?.finish()
    }

    private class DeleteUserCallback(parent: DeleteAccountFinalFragment) : LoggingCallback<MessageResponse>(parent.context, parent.getTAG()) {

        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
            val parent = parentRef.get() ?: return
            // Only a successful status goes on to logout. Any other status closes the progress
            // dialog and shows a retry error carrying REQUEST_CODE_API_DELETE, which is the same
            // code syncData deletes with.
            if (response.isSuccessful) {
                parent.onAccountDeleted()
            } else {
                parent.dialogHelper?.dismissProgress()
                parent.dialogHelper?.showRetryError(true, REQUEST_CODE_API_DELETE)
            }
        }

        override fun onCallbackFailure(call: Call<MessageResponse>, t: Throwable) {
            val parent = parentRef.get() ?: return
            parent.dialogHelper?.dismissProgress()
            parent.dialogHelper?.showNetworkError(true, REQUEST_CODE_API_DELETE)
        }
    }

    private class LogoutCallback(parent: DeleteAccountFinalFragment) : LogoutTask.Callback {
        private val parentRef = WeakReference(parent)

        /**
         * Logout may end after the fragment is gone, and then nothing is navigated.
         */
        override fun onLogout() {
            parentRef.get()?.onSignedOut()
        }
    }

    companion object {
        /**
         * REQUEST_CODE_CONFIRM marks the confirmation dialog's result; REQUEST_CODE_API_DELETE
         * marks the server call in syncData and in its error dialogs.
         */
        private const val REQUEST_CODE_CONFIRM = 0
        private const val REQUEST_CODE_API_DELETE = 1
        private const val TAG_DIALOG_CONFIRM = "TAG_DIALOG_CONFIRM"

        fun newInstance(): DeleteAccountFinalFragment = DeleteAccountFinalFragment()
    }
}
