package io.moj.mobile.android.motion.ui.login

import io.moj.mobile.android.motion.ui.BaseFragment

/**
 * Base of the sign-in screens' fragments, which report their outcome to the LoginActivity hosting
 * them.
 */
abstract class LoginFragment : BaseFragment() {

    /**
     * The hosting LoginActivity; null while detached or when hosted by another screen (the forgot
     * password form also runs in ResetPasswordActivity).
     */
    protected val loginActivity: LoginActivity?
        get() = activity as? LoginActivity
}
