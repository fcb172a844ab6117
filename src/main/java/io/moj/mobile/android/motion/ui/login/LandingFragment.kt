/*
 * Shows the landing screen and forwards its sign-in and sign-up actions to the hosting login
 * activity. It also has a hidden trigger: tapping the environment container seven times opens the
 * environment switch dialog.
 */
package io.moj.mobile.android.motion.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event

class LandingFragment : LoginFragment(), View.OnClickListener {

    private var logoClickCount = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_landing, container, false)

        rootView.findViewById<View>(R.id.container_env).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.txt_sign_in).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.txt_sign_up).setOnClickListener(this)
        return rootView
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.container_env -> {
                // Other taps do not reset this count. With a threshold of 7, the seventh tap opens
                // the dialog and the count starts over at 0.
                logoClickCount++
                if (logoClickCount >= SWITCHER_CLICK_THRESHOLD) {
                    logoClickCount = 0
                    EnvironmentSwitchDialogFragment.newInstance().show(fragmentManager!!, EnvironmentSwitchDialogFragment.TAG)
                }
            }

            R.id.txt_sign_in -> {
                // Only sign-in records an analytics event; sign-up is forwarded without one.
                trackEvent(Event.LOGIN_SPLASH_SIGN_IN_TAPPED)
                loginActivity?.onStartSignIn()
            }

            R.id.txt_sign_up ->
                loginActivity!!.onStartSignUp()
        }
    }

    companion object {

        private const val SWITCHER_CLICK_THRESHOLD = 7

        fun newInstance(): LandingFragment {
            return LandingFragment()
        }
    }
}
