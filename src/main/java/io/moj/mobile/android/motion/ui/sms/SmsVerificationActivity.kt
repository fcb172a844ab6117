package io.moj.mobile.android.motion.ui.sms

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.phone.AddUpdatePhoneActivity

/**
 * Verifies a phone number with the PIN texted to it (SmsVerificationFragment). Started for a
 * result: RESULT_OK once verified, with the number under KEY_NEW_PHONE_NUMBER.
 */
class SmsVerificationActivity : BaseActivity() {

    override fun getFragment(): BaseFragment? =
        supportFragmentManager.findFragmentById(R.id.container_content) as? BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        if (savedInstanceState == null) {
            val fragment = SmsVerificationFragment.newInstance(
                intent.getStringExtra(EXTRA_USER_ID),
                intent.getStringExtra(EXTRA_PHONE_NUMBER),
                intent.getBooleanExtra(EXTRA_LOGOUT_ON_CLOSE, false)
            )
            addFragment(R.id.container_content, fragment, false, false, false)
        }
    }

    /** The toolbar's up arrow is the back button. */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The user entered a wrong number: the phone screen takes this screen's place, and the caller
     * gets its result (from the verification of the new number) instead of this one's.
     */
    fun onPhoneUpdateRequestedFromSmsScreen(userId: String, phoneNumber: String) {
        val intent = AddUpdatePhoneActivity.newIntent(this, userId, phoneNumber, intent.getBooleanExtra(EXTRA_LOGOUT_ON_CLOSE, false))
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
        finish()
    }

    companion object {
        private const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private const val EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER"
        private const val EXTRA_LOGOUT_ON_CLOSE = "EXTRA_LOGOUT_ON_CLOSE"

        /**
         * @param logoutOnClose the screen offers to sign out instead of going back (the number
         * must be verified before the app can be used).
         */
        fun newIntent(context: Context, userId: String?, phoneNumber: String?, logoutOnClose: Boolean): Intent =
            Intent(context, SmsVerificationActivity::class.java)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
                .putExtra(EXTRA_LOGOUT_ON_CLOSE, logoutOnClose)
    }
}
