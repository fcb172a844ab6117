package io.moj.mobile.android.motion.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.WebViewActivity
import io.moj.mobile.android.motion.ui.featureNavigation.SplashActivityFeatureNavigator
import io.moj.mobile.android.motion.ui.resetPassword.ResetPasswordActivity
import io.moj.mobile.android.motion.ui.shared.TermsActivity

/**
 * The sign-in screens: the landing page, then sign in, sign up or forgot password, one fragment at
 * a time with back returning to the previous one. The splash screen starts it for a result:
 * RESULT_OK once the user signed in (or signed up, or asked for a password reset link), otherwise
 * RESULT_CANCELED.
 *
 * It also opens the password reset link the accounts server sends
 * (".../account/reset-password?user=<id>&code=<code>"): the reset screen comes first and the
 * sign-in form after a successful reset.
 */
class LoginActivity : BaseActivity() {

    /**
     * Whether the user accepted the terms of service and the data collection and use policy on
     * the sign-up form. They are asked again in each new sign-in flow.
     */
    var isTermsAccepted = false
        private set

    var isDCUAccepted = false
        private set

    override fun getFragment(): BaseFragment? =
        supportFragmentManager.findFragmentById(R.id.container_content) as? BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        if (savedInstanceState == null) {
            addFragment(R.id.container_content, LandingFragment.newInstance(), false, false, false)
            intent?.data?.let { openResetPasswordLink(it) }
        } else {
            isTermsAccepted = savedInstanceState.getBoolean(KEY_TERMS_ACCEPTED)
            isDCUAccepted = savedInstanceState.getBoolean(KEY_DCU_ACCEPTED)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_TERMS_ACCEPTED, isTermsAccepted)
        outState.putBoolean(KEY_DCU_ACCEPTED, isDCUAccepted)
    }

    fun onStartSignIn() {
        addFragment(R.id.container_content, SignInFragment.newInstance(), true)
    }

    fun onStartSignUp() {
        setTermsAccepted(false)
        setDCUAccepted(false)
        addFragment(R.id.container_content, SignUpFragment(), true)
    }

    fun onStartForgotPassword() {
        addFragment(R.id.container_content, ForgotPasswordFragment.newInstance(), true)
    }

    /**
     * The flow is over: the caller (the splash screen) goes on with the signed-in user, or, when
     * no user is signed in yet, brings the sign-in screens back. Opened from a link, with no caller
     * waiting, this screen starts the app from its launcher screen instead.
     */
    fun onSuccess(isNewUser: Boolean) {
        if (callingActivity == null) {
            startActivity(SplashActivityFeatureNavigator(this).newIntent())
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_KEY_NEW_USER, isNewUser))
        }
        finish()
    }

    fun setTermsAccepted(accepted: Boolean) {
        isTermsAccepted = accepted
    }

    fun setDCUAccepted(accepted: Boolean) {
        isDCUAccepted = accepted
    }

    /**
     * Shows the terms of service; accepting them there ticks the sign-up form's box when it shows
     * again.
     */
    fun onTosRequired() {
        startActivityForResult(TermsActivity.newIntentForSignUpTerms(this), REQUEST_CODE_TERMS)
    }

    fun onDataCollectionClicked() {
        startActivityForResult(TermsActivity.newIntentForDataCollectionAndUse(this), REQUEST_CODE_DCU)
    }

    fun openPrivacyPolicy(url: String) {
        startActivity(WebViewActivity.newIntent(this, url, getString(R.string.settings_about_privacy), null, null))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_TERMS -> setTermsAccepted(resultCode == Activity.RESULT_OK)
            REQUEST_CODE_DCU -> setDCUAccepted(resultCode == Activity.RESULT_OK)
            // The password was reset (or a new link asked for): the user signs in with it.
            REQUEST_CODE_RESET_PASSWORD -> if (resultCode == Activity.RESULT_OK) onStartSignIn()
        }
    }

    private fun openResetPasswordLink(link: Uri) {
        if (link.path?.endsWith(RESET_PASSWORD_PATH) == true) {
            val intent = ResetPasswordActivity.newIntent(
                this,
                link.getQueryParameter(RESET_PASSWORD_PARAMETER_CODE),
                link.getQueryParameter(RESET_PASSWORD_PARAMETER_USER)
            )
            startActivityForResult(intent, REQUEST_CODE_RESET_PASSWORD)
        }
    }

    companion object {
        /** Whether the flow created the account (true) or signed in to an existing one. */
        const val RESULT_KEY_NEW_USER = "RESULT_KEY_NEW_USER"

        private const val KEY_TERMS_ACCEPTED = "KEY_TERMS_ACCEPTED"
        private const val KEY_DCU_ACCEPTED = "KEY_DCU_ACCEPTED"

        private const val REQUEST_CODE_TERMS = 1
        private const val REQUEST_CODE_DCU = 2
        private const val REQUEST_CODE_RESET_PASSWORD = 3

        /** The link of the accounts server's password reset message. */
        private const val RESET_PASSWORD_PATH = "/account/reset-password"
        private const val RESET_PASSWORD_PARAMETER_USER = "user"
        private const val RESET_PASSWORD_PARAMETER_CODE = "code"

        fun newIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)
    }
}
