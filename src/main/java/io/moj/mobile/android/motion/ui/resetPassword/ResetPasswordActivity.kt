/*
 * Hosts the password reset flow on a toolbar screen. newIntent packs a reset token and an id as
 * extras. onCreate passes them to ResetPasswordFragment only on first creation, so a recreated
 * activity keeps the fragment the fragment manager restores and does not add a second one. The
 * public callbacks are the flow's exits: success and resend finish with RESULT_OK, a sent link
 * restarts at the splash screen, and the forgot-password step hides the toolbar and adds
 * ForgotPasswordFragment to the same container.
 */
package io.moj.mobile.android.motion.ui.resetPassword

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.featureNavigation.SplashActivityFeatureNavigator
import io.moj.mobile.android.motion.ui.login.ForgotPasswordFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class ResetPasswordActivity : BaseActivity() {

    companion object {
        private const val BUNDLE_KEY_RESET_TOKEN = "BUNDLE_KEY_RESET_TOKEN"
        private const val BUNDLE_KEY_ID = "BUNDLE_KEY_ID"

        private const val FRAGMENT_CONTAINER_RES_ID = R.id.container_content

        /**
         * Either value may be null and is passed on to the fragment as given.
         */
        fun newIntent(context: Context, resetToken: String?, id: String?): Intent {
            val i = Intent(context, ResetPasswordActivity::class.java)
            i.putExtra(BUNDLE_KEY_RESET_TOKEN, resetToken)
            i.putExtra(BUNDLE_KEY_ID, id)
            return i
        }
    }

    private lateinit var toolbar: Toolbar

    /**
     * Returns whatever fragment is found in the content container. The cast throws if that is null
     * or not a BaseFragment.
     */
    override fun getFragment(): BaseFragment =
        supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER_RES_ID) as BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar_white)

        toolbar = findViewById(R.id.toolbar)
        toolbar.visibility = View.VISIBLE

        ToolbarUtils.setupActionBar(this, toolbar, true, R.string.reset_password_header)

        // Skipped after recreation so that the restored fragment is not duplicated.
        if (savedInstanceState == null) {
            val token = intent.getStringExtra(BUNDLE_KEY_RESET_TOKEN)
            val id = intent.getStringExtra(BUNDLE_KEY_ID)
            addFragment(FRAGMENT_CONTAINER_RES_ID, ResetPasswordFragment.newInstance(token, id), false, false)
        }
    }

    // region onResult

    fun onPasswordResetSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun onResendLink() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Sets no result before finishing, so the caller receives the default canceled result, and the
     * flow continues from the splash screen.
     */
    fun onPasswordResetLinkSent() {
        startActivity(SplashActivityFeatureNavigator(this).newIntent())
        finish()
    }

    fun onStartForgotPassword() {
        toolbar.visibility = View.GONE
        addFragment(FRAGMENT_CONTAINER_RES_ID, ForgotPasswordFragment.newInstance(), false, true)
    }

    // endregion
}
