/*
 * Sets a new password using the user id and reset code passed in the arguments. The reset button,
 * enabled while the field is non-empty, sends a ResetPasswordRequest authorized with Basic
 * authentication. ResetPasswordCallback routes the answer to onPasswordReset, which hands over to
 * ResetPasswordActivity, or to onPasswordResetError. A password the server rejects shows on the
 * field. Any other error opens a link-expired dialog, and its positive answer, like the resend
 * link text, starts the forgot password flow through the activity.
 */
package io.moj.mobile.android.motion.ui.resetPassword

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.moj.java.sdk.model.request.ResetPasswordRequest
import io.moj.java.sdk.model.response.RegistrationResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.BaseCallback
import io.moj.mobile.android.motion.data.model.AuthServerError
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import io.moj.mobile.module.utility.android.encoding.AuthUtils
import io.moj.mobile.module.utility.android.io.network.RegistrationUtils
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response

/**
 * Sets a new password with the code of a password reset link. A code that has expired (or was
 * used) offers to send a new link, through the forgot password form.
 */
class ResetPasswordFragment : BaseFragment(), View.OnClickListener {

    private lateinit var passwordEditText: StickyTextInputLayout
    private lateinit var resetButton: Button

    /**
     * Null when hosted by another activity, in which case the calls that hand over to it are
     * skipped.
     */
    private val resetActivity: ResetPasswordActivity?
        get() = activity as? ResetPasswordActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_reset_password, container, false)
        passwordEditText = root.findViewById(R.id.edit_password)
        resetButton = root.findViewById(R.id.btn_reset_password)
        resetButton.setOnClickListener(this)
        root.findViewById<View>(R.id.txt_resend_link).setOnClickListener(this)
        passwordEditText.addTextChangedListener(object : ClearErrorTextWatcher(passwordEditText) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                // Only an empty field disables reset, so a password of spaces is still sent for
                // the server to judge.
                resetButton.isEnabled = s.isNotEmpty()
            }
        })
        return root
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_reset_password -> syncData(REQUEST_CODE_API_RESET_PASSWORD)
            R.id.txt_resend_link -> resetActivity?.onStartForgotPassword()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the positive button of the link-expired dialog leads to the forgot password form;
        // cancel leaves the screen as it is.
        if (requestCode == REQUEST_CODE_LINK_EXPIRED && resultCode == Activity.RESULT_OK) {
            resetActivity?.onStartForgotPassword()
        }
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_RESET_PASSWORD -> {
                dialogHelper?.showProgress(R.string.reset_password_resetting)
                // The constructor takes the user id first, then the reset code, then the new
                // password.
                val request = ResetPasswordRequest(
                    arguments?.getString(ARG_ID),
                    arguments?.getString(ARG_RESET_TOKEN),
                    passwordEditText.text.toString()
                )
                // The reset call is authorized with client credentials encoded for HTTP Basic
                // authentication, not with a user's session.
                val basic = AuthUtils.encodeForBasicAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")
                get<MojioClient>().auth().resetPassword(basic, request).enqueue(ResetPasswordCallback(this))
            }
        }
    }

    private fun onPasswordReset() {
        dialogHelper?.dismissProgress()
        resetActivity?.onPasswordResetSuccess()
    }

    /**
     * A password the server refuses shows on the field; any other refusal means the link's code
     * is no good any more.
     */
    private fun onPasswordResetError(response: Response<RegistrationResponse>?) {
        dialogHelper?.dismissProgress()
        // Error codes with no AuthServerError counterpart are dropped. An unparsable body gives an
        // empty list and so leads to the expired-link dialog.
        val errors = RegistrationUtils.buildResponse(response)?.errors.orEmpty()
            .mapNotNull { AuthServerError.fromCode(it.code) }
        // Only the first password error is shown, even if the server reports several.
        val passwordError = errors.firstOrNull { it.category == AuthServerError.Category.PASSWORD }
        if (passwordError != null) {
            passwordEditText.error = getString(passwordError.res)
        } else {
            AlertDialogFragment.Builder(requireContext())
                .title(R.string.reset_password_header)
                .message(R.string.reset_password_link_expired)
                .positiveButton(R.string.reset_password_resend_link)
                .negativeButton(R.string.cancel)
                .target(this, REQUEST_CODE_LINK_EXPIRED)
                .show(fragmentManager, TAG_DIALOG_LINK_EXPIRED)
        }
    }

    /**
     * As a nested class it can call the fragment's private handlers. Every outcome is routed to
     * them under the reset request code.
     */
    private class ResetPasswordCallback(private val parent: ResetPasswordFragment) :
        BaseCallback<RegistrationResponse>(parent, REQUEST_CODE_API_RESET_PASSWORD, true) {

        override fun onResponseSuccess(call: Call<RegistrationResponse>, response: Response<RegistrationResponse>) {
            parent.onPasswordReset()
        }

        override fun onResponseError(call: Call<RegistrationResponse>, response: Response<RegistrationResponse>) {
            parent.onPasswordResetError(response)
        }
    }

    companion object {
        private const val ARG_RESET_TOKEN = "ARG_RESET_TOKEN"
        private const val ARG_ID = "ARG_ID"

        private const val REQUEST_CODE_API_RESET_PASSWORD = 0
        /**
         * Only the link-expired dialog's result uses this code, and onActivityResult acts on
         * nothing else.
         */
        private const val REQUEST_CODE_LINK_EXPIRED = 1

        private const val TAG_DIALOG_LINK_EXPIRED = "TAG_DIALOG_LINK_EXPIRED"

        /**
         * @param resetToken the code of the reset link.
         * @param id the user the link resets the password of.
         */
        fun newInstance(resetToken: String?, id: String?): ResetPasswordFragment =
            ResetPasswordFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_RESET_TOKEN, resetToken)
                    putString(ARG_ID, id)
                }
            }
    }
}
