package io.moj.mobile.android.motion.ui.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.sms.SmsVerificationActivity

/**
 * Asks the user for a phone number (AddUpdatePhoneFragment) and texts a PIN to it, then hands over
 * to the SMS verification screen, whose result goes to this screen's caller: RESULT_OK once the
 * number is verified.
 */
class AddUpdatePhoneActivity : BaseActivity() {

    private val logoutOnClose: Boolean
        get() = intent.getBooleanExtra(EXTRA_LOGOUT_ON_CLOSE, false)

    override fun getFragment(): BaseFragment? =
        supportFragmentManager.findFragmentById(R.id.container_content) as? BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        if (savedInstanceState == null) {
            val fragment = AddUpdatePhoneFragment.newInstance(
                intent.getStringExtra(EXTRA_USER_ID),
                intent.getStringExtra(EXTRA_PHONE_NUMBER),
                logoutOnClose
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
     * The PIN was sent to [phoneNumber]: the verification screen takes this screen's place.
     */
    fun onPinSent(userId: String?, phoneNumber: String) {
        val intent = SmsVerificationActivity.newIntent(this, userId, phoneNumber, logoutOnClose)
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
        finish()
    }

    companion object {
        private const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private const val EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER"
        private const val EXTRA_LOGOUT_ON_CLOSE = "EXTRA_LOGOUT_ON_CLOSE"

        /**
         * @param phoneNumber the number to replace, null to add the user's first one.
         * @param logoutOnClose the screen offers to sign out instead of going back (a number is
         * needed before the app can be used).
         */
        fun newIntent(context: Context, userId: String?, phoneNumber: String?, logoutOnClose: Boolean): Intent =
            Intent(context, AddUpdatePhoneActivity::class.java)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
                .putExtra(EXTRA_LOGOUT_ON_CLOSE, logoutOnClose)
    }
}
