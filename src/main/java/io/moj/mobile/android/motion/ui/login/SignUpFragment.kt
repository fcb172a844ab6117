/*
 * Drives the account sign-up screen: it binds the form, legal checkboxes and submit button,
 * validates input locally, registers the account, then logs in with the same credentials. Clicks
 * on the button, checkboxes and toolbar all pass through onClick. A valid submit shows progress
 * and calls syncData(REQUEST_API_SIGN_UP). Registration success calls syncData(REQUEST_API_LOGIN).
 * Login success stores the user and reports to loginActivity. Terms and data-use acceptance are
 * kept on loginActivity, not on the checkboxes. onResume and the click handlers copy that state
 * back, and tryEnableSignUpButton gates the button on it plus non-empty fields.
 */
package io.moj.mobile.android.motion.ui.login

import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat

import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.User
import io.moj.java.sdk.model.request.RegistrationRequest
import io.moj.java.sdk.model.response.RegistrationResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoginCallback
import io.moj.mobile.android.motion.data.callback.RegistrationCallback
import io.moj.mobile.android.motion.data.model.AuthServerError
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.service.auth.MojioAuthenticator
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import io.moj.mobile.android.motion.util.SpanUtils
import io.moj.mobile.android.motion.util.UrlUtils
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.encoding.AuthUtils
import io.moj.mobile.module.utility.android.io.network.RegistrationUtils
import io.moj.mobile.module.utility.android.mojio.UserUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import io.moj.mobile.module.utility.android.validation.ValidationUtils
import io.moj.mobile.module.utility.android.view.ToolbarUtils
import io.moj.mobile.module.utility.android.view.ViewUtils

import org.koin.android.ext.android.get

import retrofit2.Call
import retrofit2.Response

/**
 * Open so branded variants can replace the layout, title and extra view setup while keeping the
 * register-then-login flow. It is the listener for its own views and for the registration and
 * login callbacks.
 */
open class SignUpFragment : LoginFormFragment(), View.OnClickListener,
    RegistrationCallback.Listener, LoginCallback.Listener {
    /**
     * The two request codes select which network call syncData makes.
     */
    companion object {
        const val REQUEST_API_SIGN_UP = 0
        const val REQUEST_API_LOGIN = 1

        private val TAG = SignUpFragment::class.java.simpleName
    }

    /**
     * Set in createView; touching root or toolbar before the view is created throws, because both
     * are lateinit.
     */
    protected lateinit var root: View
    protected lateinit var toolbar: Toolbar
    /**
     * Recomputed on each read; subclasses may override it to change the toolbar title.
     */
    protected open val screenTitle
        get() = getString(R.string.sign_up_header_create_an_account)
    /**
     * The checkboxes and button stay nullable because each is bound with a lookup that may return
     * null, and every use is null-safe.
     */
    protected var termsCheckbox: CheckBox? = null
    protected var dataUsageCheckbox: CheckBox? = null
    protected var signUpButton: Button? = null

    /**
     * The inflated layout must contain the toolbar, check_tos, txt_tos and btn_sign_up ids;
     * txt_tos is dereferenced without a null check. The toolbar's navigation click goes to
     * onClick, where it falls into the back branch.
     */
    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater!!.inflate(fragmentLayout, container, false)
        toolbar = root.findViewById(R.id.toolbar)
        ToolbarUtils.setupBackNavigation(toolbar, R.attr.bodyTextOneColor)
        toolbar.setNavigationOnClickListener(this)
        toolbar.title = screenTitle

        termsCheckbox = root.findViewById(R.id.check_tos)
        termsCheckbox?.setOnClickListener(this)
        setupLegalCheckbox()
        setupDCU()

        signUpButton = root.findViewById(R.id.btn_sign_up)
        signUpButton?.setOnClickListener(this)

        // Runs after the common views are bound, so a subclass hook can read or replace them.
        brandedCreateView(inflater, container, savedInstanceState)

        // The subtitle is optional in the layout; when it exists, FlavourManager decides whether
        // it shows.
        root.findViewById<View>(R.id.sign_up_subtitle)?.apply {
            visibility = if (get<FlavourManager>().isSignUpShowSubtitle()) View.VISIBLE else View.GONE
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Puts focus and the soft keyboard on the phone field as soon as the view exists.
        phoneEditText?.editText?.let { ViewUtils.showSoftKeyboard(it) }
    }

    override fun onResume() {
        super.onResume()
        // Acceptance may have changed on another screen, such as the terms or data-use flow. The
        // checkboxes are re-read from loginActivity here, and then the button state is recomputed.
        ViewCompat.requestApplyInsets(root)
        termsCheckbox?.isChecked = loginActivity?.isTermsAccepted ?: false
        dataUsageCheckbox?.isChecked = loginActivity?.isDCUAccepted ?: false
        tryEnableSignUpButton()
    }

    /**
     * Leaving sign-up revokes data-use acceptance, so it must be given again on the next visit.
     * Terms acceptance is left as it is.
     */
    override fun onBackPressed(): Boolean {
        loginActivity?.setDCUAccepted(false)
        return super.onBackPressed()
    }

    /**
     * Each clickable view here has this fragment as its listener. Any id without its own branch,
     * in practice the toolbar navigation icon, is treated as back.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_sign_up -> {
                trackEvent(Event.LOGIN_SIGN_UP_SUBMIT_TAPPED)
                // The phone is validated with the selected country code prefixed. Phone and email
                // are trimmed, but the password is kept as typed.
                val phone = phoneEditText?.text.toString().trim()
                val email = emailEditText?.text.toString().trim()
                val password = passwordEditText?.text.toString()

                context?.let { context ->
                    phoneEditText?.error =
                        ValidationUtils.validatePhoneNumber(context, "${phoneEditText?.countryCode}$phone")
                    emailEditText?.error = ValidationUtils.validateEmail(context, email)
                    passwordEditText?.error = ValidationUtils.validatePassword(context, password)

                    // Each validator's result is assigned as the field error, so a field passes
                    // when its validator produced no error. Only when all three pass does the
                    // registration call start.
                    if (!phoneEditText?.hasError()!! &&
                        !emailEditText?.hasError()!! &&
                        !passwordEditText?.hasError()!!) {
                        dialogHelper?.showProgress(R.string.sign_up_dialog_registering_message)
                        syncData(REQUEST_API_SIGN_UP)
                    }
                }
            }
            // Checking the box does not always record acceptance. In quick-accept mode it is
            // stored at once. Otherwise the activity's terms flow runs, and onResume later syncs
            // the box from the stored flag. Unchecking always revokes.
            R.id.check_tos -> {
                if (termsCheckbox?.isChecked == true) {
                    if (get<FlavourManager>().isTermsOfServiceQuickAcceptMode()) {
                        loginActivity?.setTermsAccepted(true)
                        tryEnableSignUpButton()
                    } else {
                        loginActivity?.onTosRequired()
                    }
                } else {
                    loginActivity?.setTermsAccepted(false)
                    tryEnableSignUpButton()
                }
            }
            // Checking the box opens the data-use screen instead of accepting directly. Unchecking
            // revokes and re-evaluates the button.
            R.id.check_dcu -> {
                if (dataUsageCheckbox?.isChecked == true) {
                    launchDCUScreen()
                } else {
                    loginActivity?.setDCUAccepted(false)
                    tryEnableSignUpButton()
                }
            }
            else -> {
                loginActivity?.onBackPressed()
            }
        }
    }

    private fun launchDCUScreen() {
        loginActivity?.onDataCollectionClicked()
    }

    /**
     * Both branches re-read the fields instead of reusing values from onClick. The login branch
     * therefore sends exactly what was registered, unless the user edits the fields while the call
     * is in flight.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_API_SIGN_UP -> {
                val phone = phoneEditText?.text.toString().trim()
                val email = emailEditText?.text.toString().trim()
                val password = passwordEditText?.text.toString()
                // The server-format phone is built from the country code and the trimmed digits,
                // the same way the validated number was built in onClick.
                val formattedPhone = PhoneUtils.formatServer("${phoneEditText?.countryCode}${phone}")

                // Registration is authorized with HTTP Basic credentials encoded from a client id
                // and secret, not with a user token.
                val authHeader =
                    AuthUtils.encodeForBasicAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")

                val request = RegistrationRequest.Builder()
                    .email(email)
                    .password(password)
                    .phone(formattedPhone)
                    .build()

                // When auth() returns null, nothing is sent and the progress dialog shown in
                // onClick stays open.
                get<MojioClient>().auth()
                    ?.register(authHeader, request)
                    ?.enqueue(RegistrationCallback(this, REQUEST_API_SIGN_UP, true, Event.LOGIN_SIGN_UP_ERROR_TIMEOUT))
            }
            REQUEST_API_LOGIN -> {
                val phone = phoneEditText?.text.toString().trim()
                val formattedPhone = PhoneUtils.formatServer("${phoneEditText!!.countryCode}${phone}")
                val email = emailEditText?.text.toString().trim()
                val password = passwordEditText?.text.toString()

                // The login callback is wrapped for data persistence. It carries the formatted
                // phone and email so that onLoginSuccess receives them back.
                get<MojioClient>().login(email, password)
                    ?.enqueue(DataPersistingCallback.wrap(
                        app,
                        LoginCallback(
                            this,
                            formattedPhone,
                            email,
                            0,
                            true,
                            Event.LOGIN_SIGN_IN_EMAIL_ERROR_TIMEOUT)))
            }
        }
    }

    /**
     * Success does not finish the flow; it chains straight into the login call, and the progress
     * dialog stays up until login completes.
     */
    override fun onApiRegistrationSuccess() {
        trackEvent(Event.LOGIN_SIGN_UP_SUCCESS)
        syncData(REQUEST_API_LOGIN)
    }

    override fun onApiRegistrationError(
        call: Call<RegistrationResponse>?,
        response: Response<RegistrationResponse>?
    ) {
        dialogHelper?.dismissProgress()
        // Server errors go through in order. The first one that maps to a phone, email or password
        // category sets that field's error, records an analytics event, and returns from the whole
        // method, because forEach is inline. When no error maps, or the list is empty or missing,
        // control reaches the generic failure dialog.
        RegistrationUtils.buildResponse(response)?.errors?.let { errors ->
            if (errors.size > 0) {
                errors.forEach {
                    AuthServerError.fromCode(it.code)?.let { error ->
                        when (error.category) {
                            AuthServerError.Category.PHONE -> {
                                trackEvent(when (error) {
                                    AuthServerError.PHONE_NUMBER_EXISTS -> Event.LOGIN_SIGN_UP_ERROR_PHONE_ALREADY_USED
                                    else -> Event.LOGIN_SIGN_UP_ERROR_INVALID_PHONE
                                })
                                setValidationError(getString(error.res), phoneEditText!!)
                                return
                            }
                            AuthServerError.Category.EMAIL -> {
                                trackEvent(when (error) {
                                    AuthServerError.EMAIL_EXISTS -> Event.LOGIN_SIGN_UP_ERROR_EMAIL_ALREADY_USED
                                    else -> Event.LOGIN_SIGN_UP_ERROR_INVALID_EMAIL
                                })
                                setValidationError(getString(error.res), emailEditText!!)
                                return
                            }
                            AuthServerError.Category.PASSWORD -> {
                                trackEvent(Event.LOGIN_SIGN_UP_ERROR_INVALID_PASSWORD)
                                setValidationError(getString(error.res), passwordEditText!!)
                                return
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
        // The generic dialog is reached only when no field-specific error was shown.
        dialogHelper?.showErrorMessageDialog(
            R.string.dialog_network_error_title,
            getString(R.string.reg_error_create_account_fail),
            true
        )
    }

    /**
     * An email missing from the returned user is filled from the one typed, before the user and
     * phone are handed to the authenticator and analytics.
     */
    override fun onLoginSuccess(user: User?, phoneNumber: String?, email: String?) {
        dialogHelper?.dismissProgress()
        UserUtils.setMailIfEmpty(user!!, email)
        get<MojioAuthenticator>().setUser(user, phoneNumber)

        Event.login(context!!, user)
        loginActivity?.onSuccess(true)
    }

    override fun onLoginError(call: Call<User>?, response: Response<User>?) {
        dialogHelper?.dismissProgress()
        loginActivity?.onSuccess(true)
    }

    /**
     * Every keystroke in any form field re-evaluates whether submit is allowed.
     */
    override fun onAnyTextChanged() {
        tryEnableSignUpButton()
    }

    /**
     * Reports false when the layout has no sign-up button.
     */
    override fun isSubmitButtonEnabled(): Boolean {
        return signUpButton?.isEnabled ?: false
    }

    /**
     * A programmatic submit, for example from the keyboard action, goes through the same
     * validation path as a tap.
     */
    override fun submit() {
        signUpButton?.performClick()
    }

    override fun onCountryCodeClicked() {
        trackEvent(Event.LOGIN_SIGN_UP_COUNTRY_CODE_SELECTOR_TAPPED)
    }

    override fun onPhoneEditTextClicked() {
        trackEvent(Event.LOGIN_SIGN_UP_PHONE_TAPPED)
    }

    override fun onEmailEditTextClicked() {
        trackEvent(Event.LOGIN_SIGN_UP_EMAIL_TAPPED)
    }

    override fun onPasswordEditTextClicked() {
        trackEvent(Event.LOGIN_SIGN_UP_PASSWORD_TAPPED)
    }

    override fun onShowPasswordClicked() {
        trackEvent(Event.LOGIN_SIGN_UP_PASSWORD_SHOW_TAPPED)
    }

    override fun onHidePasswordClicked() {
        trackEvent(Event.LOGIN_SIGN_UP_PASSWORD_HIDE_TAPPED)
    }

    override fun getBackTappedEvent() = Event.LOGIN_SIGN_UP_BACK_TAPPED

    /**
     * Builds the clickable legal sentence. By default one linked phrase opens the terms. With the
     * multiple-links flag, the string array's first two entries are linked in order to the terms
     * and privacy listeners, so the array needs at least two items.
     */
    private fun setupLegalCheckbox() {
        root.findViewById<TextView>(R.id.txt_tos).let { textView ->
            context?.let { context ->
                val builder: Spannable = if (!context.getBoolean(R.bool.sign_up_use_multiple_links_agreement)) {
                    val toSString = getString(
                        R.string.sign_up_legal_check_tos,
                        getString(R.string.legal_company_name),
                        getString(R.string.sign_up_legal_check_tos_linked)
                    )
                    SpanUtils.getLinkableText(
                        context,
                        toSString,
                        getString(R.string.sign_up_legal_check_tos_linked),
                        onTosClickListener)
                } else {
                    val linkedText = context.resources.getStringArray(R.array.sign_up_legal_check_tos_linked_text);
                    val toSString = getString(
                        R.string.sign_up_legal_check_tos_multiple_links,
                        getString(R.string.legal_company_name),
                        getString(R.string.legal_company_name_for_privacy_policy),
                        linkedText[0],
                        linkedText[1])
                    SpanUtils.getLinkableText(
                        context,
                        toSString,
                        linkedText,
                        arrayOf(onTosClickListener, onPrivacyPolicyClickListener))
                }

                textView.text = builder
                textView.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * The data-use row appears only for flavours that support it. dataUsageCheckbox is therefore
     * left null otherwise, and the onResume sync skips it.
     */
    private fun setupDCU() {
        if (get<FlavourManager>().isDataCollectionAndUseSupporting()) {
            root.findViewById<LinearLayout>(R.id.container_data_collection_and_use)?.let {dcuContainer ->
                dcuContainer.visibility = View.VISIBLE
                dcuContainer.findViewById<TextView>(R.id.txt_dcu)?.let { textView ->
                    textView.context?.let { context ->
                        val toSString = getString(
                            R.string.sign_up_legal_check_dcu,
                            getString(R.string.sign_up_legal_check_dcu_hyperlink),
                            getString(R.string.legal_company_name_for_use_policy)
                        )
                        val builder = SpanUtils.getLinkableText(
                            context, toSString, getString(R.string.sign_up_legal_check_dcu_hyperlink), onDCUClickListener)

                        textView.text = builder
                        textView.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
                // The checkbox is assigned only after its click listener is attached, so any later
                // read of dataUsageCheckbox sees a wired view.
                dataUsageCheckbox = dcuContainer.findViewById<CheckBox>(R.id.check_dcu)?.also { checkBox ->
                    checkBox.setOnClickListener(this)
                }
            }
        }
    }

    /**
     * Built during construction, before createView uses it in setupLegalCheckbox.
     */
    private val onTosClickListener = OnTosClickListener(this)

    /**
     * A nested, not inner, class, so it keeps no implicit reference to the fragment. It reaches
     * the fragment only through the weak delegate and does nothing when that yields null.
     */
    class OnTosClickListener(parent: SignUpFragment) : View.OnClickListener {
        private val parentWeak by weak(parent)

        override fun onClick(v: View?) {
            parentWeak?.apply {
                trackEvent(Event.LOGIN_SIGN_UP_TERMS_OF_SERVICE_TAPPED)

                // In quick-accept mode the link opens the terms URL directly, since the checkbox
                // itself records acceptance. Otherwise the link starts the same terms flow as
                // checking the box.
                if (app?.get<FlavourManager>()?.isTermsOfServiceQuickAcceptMode() == true) {
                    context?.let {
                        val url = it.getString(R.string.sign_up_terms_url)
                        UrlUtils.launch(it, url)
                    }
                } else {
                    loginActivity?.onTosRequired()
                }
            }
        }
    }

    private val onDCUClickListener = OnDCUClickListener(this)

    /**
     * Tapping the data-use link has the same effect as checking its box: it opens the data-use
     * screen.
     */
    class OnDCUClickListener(parent: SignUpFragment) : View.OnClickListener {
        private val parentWeak by weak(parent)

        override fun onClick(v: View?) {
            parentWeak?.launchDCUScreen()
        }
    }

    private val onPrivacyPolicyClickListener = OnPrivacyPolicyClickListener(this)

    /**
     * Records the same analytics event as the terms link, then asks the activity to open the
     * privacy-policy URL.
     */
    class OnPrivacyPolicyClickListener(parent: SignUpFragment) : View.OnClickListener {
        private val parentWeak by weak(parent)

        override fun onClick(v: View?) {
            parentWeak?.apply {
                trackEvent(Event.LOGIN_SIGN_UP_TERMS_OF_SERVICE_TAPPED)

                context?.let { context ->
                    loginActivity?.openPrivacyPolicy(context.getString(R.string.sign_up_privacy_policy_url))
                }
            }
        }
    }

    /**
     * No-op hook for subclasses, called from createView after the shared views are bound.
     */
    open fun brandedCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?) = Unit

    /**
     * Keeps the first error shown on a field. A later message for the same field is only logged,
     * so it cannot overwrite the first one.
     */
    protected fun setValidationError(message: String, editText: StickyTextInputLayout) {
        if (!editText.hasError()) {
            editText.error = message
        } else {
            Log.i(TAG, "Received multiple errors for same field (\"$message\")")
        }
    }

    /**
     * Subclasses can swap the layout, but it must still provide the ids createView looks up.
     */
    open val fragmentLayout
        get() = R.layout.fragment_sign_up

    /**
     * The button is enabled only when phone, email and password are all non-empty and terms are
     * accepted. If data-use is supported, it must be accepted too. For example, with all fields
     * filled and terms accepted but data-use supported and not accepted, the last clause is false
     * and the button stays disabled.
     */
    open fun tryEnableSignUpButton() {
        signUpButton?.apply {
            // Elvis binds tighter than > and &&, so each field test reads as (length ?: 0) > 0.
            // When loginActivity is null, terms count as not accepted and the button is disabled.
            isEnabled = phoneEditText?.text?.length ?: 0 > 0 &&
                    emailEditText?.text?.length ?: 0 > 0 &&
                    passwordEditText?.text?.length ?: 0 > 0 &&
                    loginActivity?.isTermsAccepted ?: false &&
                    !(get<FlavourManager>().isDataCollectionAndUseSupporting() && loginActivity?.isDCUAccepted?.not() ?: false)
        }
    }
}
