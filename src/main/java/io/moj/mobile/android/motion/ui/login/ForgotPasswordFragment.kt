/*
 * Lets a user ask for a password reset link by phone number or email, then reports the outcome on
 * screen. onCreateView wires the fields and picks a starting country, either from saved state or
 * from resources and the device locale. On the request button, submit validates the phone first
 * and otherwise the email, and syncData shows progress and sends the forgotPassword call. The
 * reply comes back through a ForgotPasswordCallback into onApiForgotPasswordSuccess or
 * onApiForgotPasswordError. Success shows an alert whose OK returns through onActivityResult to
 * the host activity, while failure maps server error codes onto the matching field.
 * selectedCountry and the two input layouts are the state these paths share.
 */
package io.moj.mobile.android.motion.ui.login

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.google.i18n.phonenumbers.NumberParseException
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.request.ForgotPasswordRequest
import io.moj.java.sdk.model.response.RegistrationResponse
import io.moj.java.sdk.model.values.Country
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.ForgotPasswordCallback
import io.moj.mobile.android.motion.data.model.AuthServerError
import io.moj.mobile.android.motion.service.auth.MojioAuthenticator
import io.moj.mobile.android.motion.ui.resetPassword.ResetPasswordActivity
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher
import io.moj.mobile.android.motion.ui.shared.CountryCodeDialogFragment
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import io.moj.mobile.module.utility.android.encoding.AuthUtils
import io.moj.mobile.module.utility.android.os.PermissionUtils
import io.moj.mobile.module.utility.android.os.ResourceUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import io.moj.mobile.module.utility.android.validation.ValidationUtils
import io.moj.mobile.module.utility.android.view.ToolbarUtils
import io.moj.mobile.module.utility.android.view.ViewUtils
import java.util.Locale
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

/**
 * The fragment is its own listener for the request button, IME actions, focus changes and the
 * forgot-password callback, so all those paths end in methods of this class.
 */
class ForgotPasswordFragment : LoginFragment(), View.OnClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener, ForgotPasswordCallback.Listener {


    private lateinit var root: View

    private lateinit var phoneEditText: StickyTextInputLayout
    private lateinit var emailEditText: StickyTextInputLayout
    private lateinit var requestCodeButton: Button
    /**
     * Stays null until setCountry runs. It is saved under EXTRA_COUNTRY_CODE and compared against
     * a newly picked country to decide whether the old phone error still applies.
     */
    private var selectedCountry: Country? = null

    /**
     * One listener serves both the phone text box and the country-code container, so the view id
     * tells them apart.
     */
    private val phoneClickListener = object : View.OnClickListener {

        override fun onClick(v: View) {
            when (v.id) {
                R.id.container_country_code -> {
                    val dialog = CountryCodeDialogFragment.newInstance(selectedCountry)
                    // Setting the target fragment routes the picked country back to
                    // onActivityResult under REQUEST_CODE_COUNTRY_CODE. onResume re-attaches this
                    // target after recreation.
                    dialog.setTargetFragment(this@ForgotPasswordFragment, REQUEST_CODE_COUNTRY_CODE)
                    dialog.show(fragmentManager!!, CountryCodeDialogFragment.TAG)
                    onCountryCodeClicked()
                }

                R.id.edit_text -> onPhoneEditTextClicked()
            }
        }
    }

    private val emailClickListener = object : View.OnClickListener {

        override fun onClick(v: View) {
            when (v.id) {
                R.id.edit_text -> onEmailEditTextClicked()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_forgot_password, container, false)

        root.findViewById<View>(R.id.toolbar).let {
            val toolbar = it as Toolbar
            ToolbarUtils.setupBackNavigation(toolbar, R.attr.bodyTextOneColor)
            toolbar.setTitle(R.string.forgot_password_header)
            toolbar.setNavigationOnClickListener {
                baseActivity?.onBackPressed()
            }
        }

        phoneEditText = root.findViewById(R.id.edit_phone)
        phoneEditText.setOnEditTextClickListener(phoneClickListener)
        phoneEditText.setOnCountryCodeClickListener(phoneClickListener)

        emailEditText = root.findViewById(R.id.edit_email)
        emailEditText.setOnEditTextClickListener(emailClickListener)

        requestCodeButton = root.findViewById(R.id.btn_request_code)
        requestCodeButton.setOnClickListener(this)
        // Each field gets its own watcher, so typing in either field re-evaluates whether the
        // request button is enabled.
        phoneEditText.addTextChangedListener(FieldTextWatcher(phoneEditText))
        emailEditText.addTextChangedListener(FieldTextWatcher(emailEditText))
        phoneEditText.onFocusChangeListener = this
        emailEditText.onFocusChangeListener = this

        // Saved state wins over the device default, so a rotation keeps the user's country and
        // typed text.
        if (savedInstanceState != null) {
            setCountry(savedInstanceState.getSerializable(EXTRA_COUNTRY_CODE) as? Country)
            phoneEditText.setText(savedInstanceState.getString(EXTRA_PHONE))
            emailEditText.setText(savedInstanceState.getString(EXTRA_EMAIL))

        } else if (!phoneEditText.hasText()) {
            val country = try {
                val locale = ResourceUtils.getLocale(context)
                // A resource value of 0 means no configured default, so the calling code is looked
                // up for the locale's region instead. For example, a region of "US" would give its
                // calling code.
                var countryCode = context?.resources?.getInteger(R.integer.default_country_code) ?: 0
                if (countryCode == 0) {
                    countryCode = PhoneUtils.getInstance().getCountryCodeForRegion(locale.country)
                }
                Country(null, countryCode, locale.country).also { Log.d(TAG, "Read country from device: $it") }

            } catch (e: IllegalArgumentException) {
                DEFAULT_COUNTRY.also { Log.w(TAG, "Error reading country from device, defaulted to $it", e) }
            }

            setCountry(country)
        }

        // Email suggestions are offered only when the app already holds GET_ACCOUNTS. Without that
        // permission the email field gets no completion adapter.
        if (PermissionUtils.hasPermission(context!!, Manifest.permission.GET_ACCOUNTS))
            populateEmail()

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The keyboard opens on the phone field because the phone field is the first choice in
        // submit.
        ViewUtils.showSoftKeyboard(phoneEditText.editText!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_COUNTRY_CODE, selectedCountry)
        outState.putString(EXTRA_PHONE, phoneEditText.text.toString())
        outState.putString(EXTRA_EMAIL, emailEditText.text.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only an OK result changes the country. A cancelled picker leaves selectedCountry as
            // it was.
            REQUEST_CODE_COUNTRY_CODE ->  if (resultCode == Activity.RESULT_OK) {
                val country = data!!.getSerializableExtra(EXTRA_COUNTRY_CODE) as? Country
                // An existing phone error is cleared only when the country actually changes, since
                // that error may have come from the old code.
                if (selectedCountry != country) {
                    phoneEditText.error = null
                    setCountry(country)
                }

                // If the phone field is still empty after picking, the keyboard is reopened on it
                // so the user can type the number.
                if (phoneEditText.text.isNullOrEmpty()) {
                    ViewUtils.showSoftKeyboard(phoneEditText.editText!!)
                }
            }

            // User dismissed the alert indicating the password reset link was sent.
            REQUEST_CODE_ALERT_FRAG -> if (resultCode == Activity.RESULT_OK) {
                // What happens after the alert depends on the host: LoginActivity gets
                // onSuccess(false), ResetPasswordActivity gets onPasswordResetLinkSent, and any
                // other activity gets nothing.
                activity?.let { activity -> when (activity) {
                    is LoginActivity -> loginActivity!!.onSuccess(false)
                    is ResetPasswordActivity -> activity.onPasswordResetLinkSent()
                }}
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        ViewCompat.requestApplyInsets(root)

        // Re-links a country dialog that survived recreation, so its result still reaches this
        // fragment.
        restoreTargetFragment(CountryCodeDialogFragment.TAG, this, REQUEST_CODE_COUNTRY_CODE)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_request_code -> {
                trackEvent(Event.LOGIN_FORGOT_PASSWORD_RESET_PASSWORD_TAPPED)
                submit()
            }
        }
    }

    private fun populateEmail () {
        val authenticator = getKoin().rootScope.get<MojioAuthenticator>()
        // The suggestions come from the emails known to the MojioAuthenticator held in the Koin
        // root scope.
        val adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_dropdown_item_1line, authenticator.emails.toTypedArray())
        emailEditText.setCompletionAdapter(adapter)
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the Done action after submitting. Any other action returns false
        // and falls through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit()
            return true
        }

        return false
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // When focus leaves a field, setError(false) is called on that field.
        if (!hasFocus) {
            when (v.id) {
                R.id.edit_email -> {
                    emailEditText.setError(false)
                }
                R.id.edit_phone -> {
                    phoneEditText.setError(false)
                }
            }
        }
    }

    /**
     * The request code selects which identifier is sent, and both branches show the same progress
     * message before the call is queued. The trim removes leading and trailing characters up to
     * and including space.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_FORGOT_PASSWORD_WITH_PHONE -> {
                dialogHelper!!.showProgress(R.string.forgot_password_requesting_token)
                val phone = phoneEditText.text.toString().trim { it <= ' ' }
                // The country code digits are prefixed to the number before server formatting. For
                // example, code 1 and "6045550100" become "16045550100" before formatServer runs.
                val phoneFormatted = PhoneUtils.formatServer(phoneEditText.countryCode.toString() + phone)
                val basic = AuthUtils.encodeForBasicAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")
                val client = getKoin().rootScope.get<MojioClient>()
                // The fourth argument is true here and false in the email branch. The callback
                // hands it back as isIdentifierPhone, together with the identifier that was sent.
                client.auth().forgotPassword(basic, ForgotPasswordRequest(phoneFormatted)).enqueue(ForgotPasswordCallback(this,REQUEST_CODE_API_FORGOT_PASSWORD_WITH_PHONE, phoneFormatted, true, true, Event.LOGIN_FORGOT_PASSWORD_PHONE_ERROR_TIMEOUT))
            }

            REQUEST_CODE_API_FORGOT_PASSWORD_WITH_EMAIL -> {
                dialogHelper!!.showProgress(R.string.forgot_password_requesting_token)
                val email = emailEditText.text.toString().trim { it <= ' ' }
                val basic = AuthUtils.encodeForBasicAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")
                val client = getKoin().rootScope.get<MojioClient>()
                client.auth().forgotPassword(basic, ForgotPasswordRequest(email)).enqueue(ForgotPasswordCallback(this, REQUEST_CODE_API_FORGOT_PASSWORD_WITH_EMAIL, email, false, true, Event.LOGIN_FORGOT_PASSWORD_EMAIL_ERROR_TIMEOUT))
            }
        }
    }

    override fun onApiForgotPasswordSuccess(devices: RegistrationResponse?, identifier: String, isIdentifierPhone: Boolean) {
        onRequestPasswordResetTokenSuccess(isIdentifierPhone, identifier)
    }

    override fun onApiForgotPasswordError(call: Call<RegistrationResponse>, response: Response<RegistrationResponse>?, identifier: String, isIdentifierPhone: Boolean) {
        // The body may be null. onRequestPasswordResetTokenFailure treats a null body as a network
        // error.
        onRequestPasswordResetTokenFailure(response!!.body(), isIdentifierPhone, identifier)
    }

    override fun getBackTappedEvent(): Event {
        return Event.LOGIN_FORGOT_PASSWORD_BACK_TAPPED
    }

    private fun onCountryCodeClicked() {
        trackEvent(Event.LOGIN_FORGOT_PASSWORD_COUNTRY_CODE_SELECTOR_TAPPED)
    }

    private fun onPhoneEditTextClicked() {
        trackEvent(Event.LOGIN_FORGOT_PASSWORD_PHONE_TAPPED)
    }

    private fun onEmailEditTextClicked() {
        trackEvent(Event.LOGIN_FORGOT_PASSWORD_EMAIL_TAPPED)
    }

    /**
     * A null country clears selectedCountry but leaves the phone field's shown code unchanged.
     */
    private fun setCountry(country: Country?) {
        selectedCountry = country
        country?.let {
            phoneEditText.setCountryCode(it.code)
        }
    }

    /**
     * Both errors are cleared first so that a stale error does not sit beside a new one. The phone
     * takes precedence, the email is used only when the phone is blank, and nothing is sent when
     * both are blank.
     */
    private fun submit() {
        phoneEditText.setError(false)
        emailEditText.setError(false)

        val phone = phoneEditText.text.toString().trim { it <= ' ' }
        val email = emailEditText.text.toString().trim { it <= ' ' }

        if (!TextUtils.isEmpty(phone)) {
            // Validate Phone
            val phoneError = ValidationUtils.validatePhoneNumber(this.context!!, phone)

            if (phoneError != null) {
                phoneEditText.error = phoneError
                return
            }
            syncData(REQUEST_CODE_API_FORGOT_PASSWORD_WITH_PHONE)

        } else if (!TextUtils.isEmpty(email)) {
            // Validate Email
            val emailError = ValidationUtils.validateEmail(context!!, email)

            if (emailError != null) {
                emailEditText.error = emailError
                return
            }
            syncData(REQUEST_CODE_API_FORGOT_PASSWORD_WITH_EMAIL)
        }
    }

    /**
     * For a phone, the identifier is reformatted for display. If parsing fails, a placeholder
     * string is shown instead of the raw number.
     */
    private fun onRequestPasswordResetTokenSuccess(identifierIsPhone: Boolean, identifierArg: String) {
        var identifier = identifierArg
        trackEvent(if (identifierIsPhone) Event.LOGIN_FORGOT_PASSWORD_PHONE_SUCCESS else Event.LOGIN_FORGOT_PASSWORD_EMAIL_SUCCESS)

        dialogHelper!!.dismissProgress()
        val messageResId = if (identifierIsPhone) R.string.forgot_password_dialog_reset_password_phone else R.string.forgot_password_dialog_reset_password_email

        if (identifierIsPhone) {
            identifier = try {
                PhoneUtils.formatFriendly(identifier, ResourceUtils.getLocale(context))

            } catch (e: NumberParseException) {
                Log.e(TAG, "Error formatting phone number, using placeholder", e)
                getString(R.string.sms_verification_phone_default)
            }
        }

        // The alert targets this fragment with REQUEST_CODE_ALERT_FRAG, so pressing OK arrives in
        // onActivityResult and hands control to the host activity.
        AlertDialogFragment.Builder(context!!)
            .title(R.string.forgot_password_dialog_reset_password)
            .message(getString(messageResId, identifier))
            .positiveButton(R.string.ok)
            .target(this@ForgotPasswordFragment, REQUEST_CODE_ALERT_FRAG)
            .build()
            .show(fragmentManager!!, ALERT_FRAGMENT_TAG)
    }

    private fun onRequestPasswordResetTokenFailure(response: RegistrationResponse?, identifierIsPhone: Boolean, identifier: String) {
        dialogHelper!!.dismissProgress()

        // A null body shows a network error and returns before any failure event is tracked.
        if (response == null) {
            dialogHelper!!.showNetworkError(false)
            return
        }

        trackEvent(if (identifierIsPhone) Event.LOGIN_FORGOT_PASSWORD_PHONE_FAILED else Event.LOGIN_FORGOT_PASSWORD_EMAIL_FAILED)

        /*
         * Map the returned error codes to known issues related to the below fields and show
         * them on the matching field.
         *
         * - phone
         * - email
         */

        var error: AuthServerError? = null
        // Each error code overwrites the previous one, so only the last entry counts. For errors
        // [A, B], error ends as fromCode(B).
        if (response.errors != null && response.errors!!.size > 0) {
            for (e in response.errors!!) {
                error = AuthServerError.fromCode(e.code)
            }
        }


        // The error's category picks the field. EMAIL_OR_PHONE lands on whichever field was
        // submitted, and any other category shows nothing.
        error?.let {
            when (it.category) {
                AuthServerError.Category.PHONE -> setValidationError(getString(it.res), phoneEditText)
                AuthServerError.Category.EMAIL -> setValidationError(getString(it.res), emailEditText)
                AuthServerError.Category.EMAIL_OR_PHONE -> setValidationError(getString(it.res), if (identifierIsPhone) phoneEditText else emailEditText)
                else -> {}
            }
        }
    }

    /**
     * The button is enabled when either field has text, so one identifier is enough. Submit then
     * picks which one to send.
     */
    fun onAnyTextChanged() {
        requestCodeButton.isEnabled = phoneEditText.text.isNotEmpty() || emailEditText.text.isNotEmpty()
    }

    /**
     * The first error set on a field stays, and any later one for the same field is only logged.
     */
    private fun setValidationError(message: String, editText: StickyTextInputLayout) {
        if (!editText.hasError())
            editText.error = message
        else
            Log.i(TAG, "Received multiple errors for same field (\"$message\")")
    }

    /**
     * The watcher runs the base ClearErrorTextWatcher handling first and then updates the button
     * state.
     */
    private inner class FieldTextWatcher (editText: StickyTextInputLayout) : ClearErrorTextWatcher(editText) {

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            super.onTextChanged(s, start, before, count)
            onAnyTextChanged()
        }
    }

    companion object {
        private val TAG = ForgotPasswordFragment::class.java.simpleName

        /**
         * Used when the device region cannot be turned into a calling code. It uses code 1 and the
         * US region.
         */
        private val DEFAULT_COUNTRY = Country(null, 1, Locale.US.country)

        /**
         * These codes are passed to syncData and to the callback. They are not the same channel as
         * the fragment result codes below, which arrive through onActivityResult.
         */
        private const val REQUEST_CODE_API_FORGOT_PASSWORD_WITH_PHONE = 0
        private const val REQUEST_CODE_API_FORGOT_PASSWORD_WITH_EMAIL = 1

        private const val REQUEST_CODE_COUNTRY_CODE: Int = 9998
        private const val REQUEST_CODE_ALERT_FRAG: Int = 1

        private const val ALERT_FRAGMENT_TAG = "ALERT_FRAGMENT_TAG"

        /**
         * These keys name the saved-state bundle entries. EXTRA_COUNTRY_CODE is also the intent
         * extra key that the picked country is read from.
         */
        private const val EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE"
        private const val EXTRA_PHONE = "EXTRA_PHONE"
        private const val EXTRA_EMAIL = "EXTRA_EMAIL"

        fun newInstance() = ForgotPasswordFragment()
    }
}
