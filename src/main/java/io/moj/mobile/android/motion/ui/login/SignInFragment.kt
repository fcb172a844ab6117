/*
 * Runs the sign-in screen, where a user logs in with a phone number or an email plus a password,
 * and swaps between the two modes behind a circular reveal animation. Clicks are checked in
 * onClick, then login stores the credentials, shows a progress dialog and calls syncData. syncData
 * sends a MojioClient login whose LoginCallback reports back through onLoginSuccess or
 * onLoginError. The current mode lives only in the phone field's visibility, which
 * onSaveInstanceState saves and onViewCreated restores. A canceled result from onActivityResult
 * sets a flag, and a later success then only closes the progress dialog.
 */
package io.moj.mobile.android.motion.ui.login

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.User
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoginCallback
import io.moj.mobile.android.motion.data.model.IdentityError
import io.moj.mobile.android.motion.data.model.ModelStateError
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.service.auth.MojioAuthenticator
import io.moj.mobile.android.motion.util.SpanUtils
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.module.utility.android.mojio.UserUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import io.moj.mobile.module.utility.android.validation.ValidationUtils
import io.moj.mobile.module.utility.android.view.ToolbarUtils
import io.moj.mobile.module.utility.android.view.ViewUtils

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.regex.Pattern

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * Acts as the click listener for the toolbar navigation, the sign-in button and the
 * forgot-password link, and as the LoginCallback listener that gets login results.
 */
class SignInFragment : LoginFormFragment(), View.OnClickListener, LoginCallback.Listener {

    /**
     * Holds this fragment only weakly and is given to SpanUtils as the click handler of the link
     * inside the toggle text.
     */
    private val loginTypeSwitcherListener = LoginTypeSwitcher(this)

    /**
     * Assigned in createView and read later by the reveal animation, so those paths must not run
     * before the view is created.
     */
    private lateinit var root: View

    private var loginButton: Button? = null
    private var toggleTextView: TextView? = null

    /**
     * Set to true only by a canceled REQUEST_API_LOGIN result and reset by every call to login.
     */
    private var isLoginCanceled = false
    /**
     * The three credential fields keep the last attempted login so that syncData can rebuild the
     * request; the phone value is already formatted by PhoneUtils.formatServer.
     */
    private var loginPhoneNumber: String? = null
    private var loginEmail: String? = null
    private var loginPassword: String? = null
    /**
     * Reads the mode from the phone field's visibility rather than a separate flag, so it throws
     * while phoneEditText is still null.
     */
    private val isPhoneLogin: Boolean
        get() = phoneEditText!!.visibility == View.VISIBLE

    override fun getScreenSuffix(): String =
        if (isPhoneLogin) "Phone" else "Email"
    override fun getBackTappedEvent(): Event? =
        if (isPhoneLogin) Event.LOGIN_SIGN_IN_PHONE_BACK_TAPPED else Event.LOGIN_SIGN_IN_EMAIL_BACK_TAPPED

    override fun createView(inflater: LayoutInflater?,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View {

        // A null inflater throws here.
        root = inflater!!.inflate(R.layout.fragment_sign_in, container, false)

        // Setup the toolbar
        val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupBackNavigation(toolbar, R.attr.bodyTextOneColor)
        // Navigation clicks have no matching id in onClick, so they fall to its else branch, which
        // calls onBackPressed.
        toolbar.setNavigationOnClickListener(this)
        toolbar.setTitle(R.string.sign_in_header)

        // Get views
        loginButton = root.findViewById(R.id.btn_sign_in)
        loginButton!!.setOnClickListener(this)

        (root.findViewById<View>(R.id.txt_forgot_password) as TextView).setOnClickListener(this)

        // Its text is filled in by setupToggleText once onViewCreated has restored the mode.
        toggleTextView = root.findViewById(R.id.txt_toggle)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restore the mode stored by onSaveInstanceState
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_PHONE_LOGIN)) {
            val useTel = savedInstanceState.getBoolean(EXTRA_PHONE_LOGIN)
            phoneEditText!!.visibility = if (useTel) View.VISIBLE else View.GONE
            emailEditText!!.visibility = if (useTel) View.GONE else View.VISIBLE
        }

        // Runs after the restore so the link offers the mode that is not showing.
        setupToggleText()

        // Bring up the keyboard on the default editable field
        ViewUtils.showSoftKeyboard(phoneEditText!!.editText!!)
    }

    override fun onResume() {
        super.onResume()

        // Asks for window insets again each time the screen resumes.
        ViewCompat.requestApplyInsets(root)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Clicks that arrive while the fragment is detached are ignored.
            R.id.btn_sign_in -> if (context != null) {
                trackEvent(if (isPhoneLogin) Event.LOGIN_SIGN_IN_PHONE_SIGN_IN_TAPPED else Event.LOGIN_SIGN_IN_EMAIL_SIGN_IN_TAPPED)

                // Validate the password
                val passwordInput = passwordEditText!!.getText().toString()
                // Every visible field is validated and shows its own error before the flags are
                // combined, so all problems appear at once.
                passwordEditText!!.setError(ValidationUtils.validatePassword(context!!, passwordInput))

                // Perform a login
                var phoneEmailInput: String? = null
                var formatApiPhone: String? = null
                var error = passwordEditText!!.hasError()

                if (isPhoneLogin) {
                    // Validate the phone number
                    val phoneInput = phoneEditText!!.getText().toString().trim({ it <= ' ' })
                    phoneEditText!!.setError(ValidationUtils.validatePhoneNumber(context!!, phoneInput))
                    // Joins the country code and the trimmed input before formatting; this happens
                    // even when validation failed, but the value is used only when there is no
                    // error.
                    formatApiPhone = PhoneUtils.formatServer(phoneEditText!!.countryCode.toString() + phoneInput)

                    error = error or phoneEditText!!.hasError()

                } else {
                    // Validate email
                    phoneEmailInput = emailEditText!!.getText().toString().trim({ it <= ' ' })
                    emailEditText!!.setError(ValidationUtils.validateSignInInput(context!!, phoneEmailInput))

                    error = error or emailEditText!!.hasError()

                }

                if (!error) {
                    login(formatApiPhone, phoneEmailInput, passwordInput)
                }

            }
            R.id.txt_forgot_password -> {
                trackEvent(if (isPhoneLogin) Event.LOGIN_SIGN_IN_PHONE_FORGOT_PASSWORD_TAPPED else Event.LOGIN_SIGN_IN_EMAIL_FORGOT_PASSWORD_TAPPED)

                // Close the keyboard
                ViewUtils.closeSoftKeyboard(phoneEditText!!.editText!!)

                // Now start the process flow for forgot password
                loginActivity!!.onStartForgotPassword()
            }
            else -> baseActivity?.onBackPressed() //Handle back navigation
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only a canceled result is acted on; other results for this request code are ignored.
            REQUEST_API_LOGIN -> if (resultCode == Activity.RESULT_CANCELED) {
                isLoginCanceled = true
                Log.d(TAG, "Login canceled")
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(EXTRA_PHONE_LOGIN, isPhoneLogin)
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_API_LOGIN -> {
                // The mode is read again here, so the username follows the field visibility at the
                // moment of the call.
                val username = if (isPhoneLogin) loginPhoneNumber else loginEmail
                val errorEvent = if (isPhoneLogin) Event.LOGIN_SIGN_IN_PHONE_ERROR_TIMEOUT else Event.LOGIN_SIGN_IN_EMAIL_ERROR_TIMEOUT
                // LoginCallback gets both phone and email plus the mode's timeout event, and
                // DataPersistingCallback wraps it with app.
                getKoin().rootScope.get<MojioClient>().login(username, loginPassword)
                        .enqueue(DataPersistingCallback.wrap(app, LoginCallback(this, loginPhoneNumber, loginEmail, REQUEST_API_LOGIN, true, errorEvent)))
            }
        }
    }

    override fun onLoginSuccess(user: User?, phoneNumber: String?, email: String?) {
        // When the login was canceled, a late success only closes the dialog and nothing is
        // stored.
        if (isLoginCanceled) {
            // The login was canceled, so only dismiss the progress dialog
            dialogHelper?.dismissProgress()

        } else if (user != null) {
            // Be sure the user has an email that matches the login
            UserUtils.setMailIfEmpty(user, email)

            // Now get the authenticator to persist the user
            val authenticator = getKoin().rootScope.get<MojioAuthenticator>()
            // Stores the user together with the formatted phone number used to log in, which is
            // null in email mode.
            authenticator.setUser(user, phoneNumber)

            if (context != null)
                Event.login(context!!, user)

            // Logging in a null user does nothing at all: no dialog dismissal and no event.
            onAuthenticationSuccess()
        }
    }

    override fun onLoginError(
        call: Call<User>?,
        response: Response<User>?
    ) {
        // Hide the progress dialog
        dialogHelper?.dismissProgress()

        // A 403 gives the invalid-credentials text and any other response tries the identity error
        // body. With no response, the request text is shown only when SHOW_DEBUG_INFO is on.
        // Anything still null falls back to the mode's default message below.
        var error: String? = null
        if (response != null) {
            error = if (response.code() == 403) {
                getString(R.string.reg_error_invalid_credentials)
            } else {
                // Attempt to extract a more specific error from the identity response
                extractIdentityError(response)
            }
        } else if (context != null && Preference.SHOW_DEBUG_INFO.getBooleanValue(context!!, false)) {
            // Use the HTTP request as the message
            error = call?.request()?.toString()

        }

        if (isPhoneLogin) {
            trackEvent(Event.LOGIN_SIGN_IN_PHONE_ERROR_PHONE_INVALID)

            // Show the error
            error = error ?: getString(R.string.sign_in_error_phone)
            // The message goes on the visible identifier field, not on the password.
            phoneEditText!!.setError(error)

        } else {
            trackEvent(Event.LOGIN_SIGN_IN_EMAIL_ERROR_PASSWORD_INVALID)

            // Show the error
            error = error ?: getString(R.string.sign_in_error_email)
            emailEditText!!.setError(error)
        }

        // Flags the password field with the Boolean overload; no message is set on it.
        passwordEditText!!.setError(true)
    }

    /**
     * Parses the error body as an IdentityError and maps its errorDescription through
     * ModelStateError.fromError. A known error yields its string, formatted with the lock minutes
     * when exactly one number is present. IOException and JsonSyntaxException are swallowed, and
     * every unknown case returns null.
     */
    private fun extractIdentityError(response: Response<User>): String? {
        try {
            val gson = getKoin().rootScope.get<Gson>()
            val identityError = gson.fromJson(response.errorBody()!!.string(), IdentityError::class.java)
            if (identityError != null) {
                // We might have a known error
                identityError.errorDescription?.let {
                    val error = ModelStateError.fromError(it)
                    // For example, a description reading "locked for 15 minutes" gives 15, which
                    // is passed as the format argument to getString.
                    val lockUntilMinutes = getAccountLockedTimeMinutes(it)

                    if (error != null) {
                        // Return the string
                        if (lockUntilMinutes != -1)
                            return getString(error.resId, lockUntilMinutes)
                        else
                            return getString(error.resId)
                    }
                }
            }
        } catch (e: IOException) {
        } catch (e: JsonSyntaxException) {
        }

        // We don't know this one
        return null
    }

    /**
     * Collects every run of digits in the message and returns it only when there is exactly one.
     * "try in 30 minutes" gives 30, while "3 attempts, 30 minutes" or a message with no digits
     * gives -1.
     */
    private fun getAccountLockedTimeMinutes(errorMessage: String?): Int {
        if (errorMessage != null) {
            val m = Pattern.compile("\\d+").matcher(errorMessage)
            val numbers = ArrayList<Int>()
            while (m.find()) {
                numbers.add(Integer.valueOf(m.group()))
            }

            if (numbers.size == 1)
                return numbers[0]
        }

        return -1
    }

    /**
     * Enables sign-in only when the visible identifier field and the password are both non-empty.
     * Any edit clears the errors on all three fields.
     */
    override fun onAnyTextChanged() {
        // Check if the request button can be enabled
        val loginReady = (if (isPhoneLogin)
            phoneEditText!!.getText().length > 0
        else
            emailEditText!!.getText().length > 0) && passwordEditText!!.getText().length > 0

        loginButton!!.isEnabled = loginReady

        phoneEditText!!.setError(null)
        emailEditText!!.setError(null)
        passwordEditText!!.setError(false)
    }

    override fun isSubmitButtonEnabled(): Boolean {
        return loginButton!!.isEnabled
    }

    /**
     * Goes through performClick so that keyboard submission runs the same validation and tracking
     * as a tap.
     */
    override fun submit() {
        loginButton!!.performClick()
    }

    /**
     * These field handlers pass a null event when the field does not belong to the current mode.
     */
    override fun onCountryCodeClicked() {
        trackEvent(if (isPhoneLogin)
            Event.LOGIN_SIGN_IN_PHONE_COUNTRY_CODE_SELECTOR_TAPPED
        else
            null)
    }

    override fun onPhoneEditTextClicked() {
        trackEvent(if (isPhoneLogin)
            Event.LOGIN_SIGN_IN_PHONE_PHONE_TAPPED
        else
            null)
    }

    override fun onEmailEditTextClicked() {
        trackEvent(if (isPhoneLogin)
            null
        else
            Event.LOGIN_SIGN_IN_EMAIL_EMAIL_TAPPED)
    }

    override fun onPasswordEditTextClicked() {
        trackEvent(if (isPhoneLogin)
            Event.LOGIN_SIGN_IN_PHONE_PASSWORD_TAPPED
        else
            Event.LOGIN_SIGN_IN_EMAIL_PASSWORD_TAPPED)
    }

    override fun onShowPasswordClicked() {
        trackEvent(if (isPhoneLogin)
            Event.LOGIN_SIGN_IN_PHONE_PASSWORD_SHOW_TAPPED
        else
            Event.LOGIN_SIGN_IN_EMAIL_PASSWORD_SHOW_TAPPED)
    }

    override fun onHidePasswordClicked() {
        trackEvent(if (isPhoneLogin)
            Event.LOGIN_SIGN_IN_PHONE_PASSWORD_HIDE_TAPPED
        else
            Event.LOGIN_SIGN_IN_EMAIL_PASSWORD_HIDE_TAPPED)
    }

    /**
     * Tracks success for the current mode and tells the login activity it succeeded with false.
     */
    private fun onAuthenticationSuccess() {
        trackEvent(if (isPhoneLogin)
            Event.LOGIN_SIGN_IN_PHONE_SUCCESS
        else
            Event.LOGIN_SIGN_IN_EMAIL_SUCCESS)

        loginActivity!!.onSuccess(false)
    }

    /**
     * Shows the requested field, hides the other, clears the password and moves focus. The event
     * is named after the mode being left.
     */
    private fun switchLogin(useTel: Boolean) {
        trackEvent(if (useTel)
            Event.LOGIN_SIGN_IN_EMAIL_SIGN_IN_PHONE_TAPPED
        else
            Event.LOGIN_SIGN_IN_PHONE_SIGN_IN_EMAIL_TAPPED)

        phoneEditText!!.visibility = if (useTel) View.VISIBLE else View.GONE
        emailEditText!!.visibility = if (useTel) View.GONE else View.VISIBLE
        passwordEditText!!.setText(null)

        // Focus the visible field
        if (useTel) {
            phoneEditText!!.requestEditTextFocus()
        } else {
            emailEditText!!.requestEditTextFocus()
        }

        // Setup the toggle text
        setupToggleText()
    }

    /**
     * Builds the sentence from the other mode's label and makes that label a link handled by
     * loginTypeSwitcher. The context!! call means it must only run while the fragment is attached.
     */
    private fun setupToggleText() {
        val toggleText = getString(if (isPhoneLogin) R.string.sign_in_with_email else R.string.sign_in_with_phone)
        val entireText = getString(R.string.sign_in_or_sign_in_with_other, toggleText)
        val textWithLinks = SpanUtils.getLinkableText(context!!, entireText, toggleText, loginTypeSwitcherListener)
        toggleTextView!!.text = textWithLinks
        toggleTextView!!.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun toggleLoginMethod() {
        val targetView = root.findViewById<View>(R.id.reveal)
        // The circle starts at the middle of the root's bottom edge. For left 0, right 1080 and
        // bottom 1920 this is x 540 and y 1920, and the radius grows from 0 to the root height.
        val x = (root.right + root.left) / 2
        val y = root.bottom
        val radius = root.height
        val anim = ViewAnimationUtils.createCircularReveal(targetView, x, y, 0f, radius.toFloat())
        // The mode is not switched here; CircularRevealListener switches it when the reveal
        // finishes.
        anim.addListener(CircularRevealListener(this))
        anim.start()
    }

    /**
     * Resets the cancel flag and stores the credentials before the request, because syncData and
     * onLoginSuccess read this state.
     */
    private fun login(phoneNumber: String?, emailAddress: String?, password: String?) {
        this.isLoginCanceled = false
        this.loginPhoneNumber = phoneNumber
        this.loginEmail = emailAddress
        this.loginPassword = password

        dialogHelper?.showProgress(R.string.sign_in_dialog_signing_in_message)

        syncData(REQUEST_API_LOGIN)
    }

    /**
     * If the fragment is gone, a click on the link does nothing.
     */
    class LoginTypeSwitcher(parent: SignInFragment) : View.OnClickListener {
        private val parentWeak: SignInFragment? by weak(parent)
        override fun onClick(view: View) {
            parentWeak?.toggleLoginMethod()
        }
    }

    /**
     * Shows the reveal view while the circle grows, switches the mode once it covers the form,
     * then fades the view out and hides it again.
     */
    private class CircularRevealListener constructor(parent: SignInFragment) : Animator.AnimatorListener {

        private val parentRef: WeakReference<SignInFragment>
        private val fadeAnimation: Animation

        init {
            this.parentRef = WeakReference(parent)
            // The fade animation is loaded once, at construction, with the parent's context.
            fadeAnimation = AnimationUtils.loadAnimation(parent.context, R.anim.fade_out)
        }

        override fun onAnimationStart(animation: Animator) {
            //Make the reveal view visible
            val view = getRevealView(null)
            if (view != null) {
                view!!.visibility = View.VISIBLE
            }
        }

        override fun onAnimationEnd(animation: Animator) {
            val parent = parentRef.get()
            if (parent == null) {
                return
            }

            val view = getRevealView(parent)
            // Always moves to the opposite of the current mode.
            val toTel = !parent.isPhoneLogin

            // Update the view based on the input method
            parent.switchLogin(toTel)

            // Fade out the reveal view
            fadeAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // No action
                }

                // Sets the view back to GONE so it stops covering the fields once the fade ends.
                override fun onAnimationEnd(animation: Animation) {
                    // Set the reveal view back to GONE
                    val revealView = getRevealView(null)
                    if (revealView != null) {
                        revealView!!.visibility = View.GONE
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {
                    // No action
                }
            })

            // The fade starts only after switchLogin, so the fields of the new mode appear from
            // under it.
            view!!.startAnimation(fadeAnimation)
        }

        override fun onAnimationCancel(animation: Animator) {
            // No action
        }

        override fun onAnimationRepeat(animation: Animator) {
            // No action
        }

        /**
         * Uses the given fragment if there is one, else the weakly held parent, and returns null
         * when both are gone.
         */
        fun getRevealView(fragment: SignInFragment?): View? {
            var fragment = fragment
            if (fragment == null) {
                fragment = parentRef.get()
            }

            return fragment?.root?.findViewById(R.id.reveal)
        }
    }

    companion object {

        private val TAG = SignInFragment::class.java.simpleName

        /**
         * This code ties syncData, onActivityResult and the LoginCallback together.
         */
        private val REQUEST_API_LOGIN = 0
        private val REQUEST_CODE_LOGGING_IN = 0

        /**
         * Bundle key for the mode flag written by onSaveInstanceState.
         */
        private val EXTRA_PHONE_LOGIN = "EXTRA_PHONE_LOGIN"

        fun newInstance(): SignInFragment {
            return SignInFragment()
        }
    }

}
