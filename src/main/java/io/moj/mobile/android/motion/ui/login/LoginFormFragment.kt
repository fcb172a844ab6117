/*
 * A base fragment for a login form with phone, email and password fields; subclasses build the
 * layout and decide what submitting means. onCreateView calls the subclass's createView, binds the
 * three StickyTextInputLayout fields by id, fills them from saved state or picks a starting
 * country, then attaches text watchers and click listeners that forward to the abstract hooks. The
 * country is chosen through a CountryCodeDialogFragment that targets this fragment, and the choice
 * comes back through onActivityResult. Every method that touches the fields uses !!, so all of
 * them must run after onCreateView.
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
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.TextView

import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.values.Country
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.service.auth.MojioAuthenticator
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher
import io.moj.mobile.android.motion.ui.shared.CountryCodeDialogFragment
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import io.moj.mobile.android.motion.util.EmailDomains
import io.moj.mobile.module.utility.android.os.PermissionUtils
import io.moj.mobile.module.utility.android.os.ResourceUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import io.moj.mobile.module.utility.android.view.ViewUtils

import java.util.Locale

import org.koin.android.ext.android.getKoin

abstract class LoginFormFragment : LoginFragment(), TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * These stay null until onCreateView binds them from the view built by createView.
     */
    protected var phoneEditText: StickyTextInputLayout? = null

    protected var emailEditText: StickyTextInputLayout? = null

    protected var passwordEditText: StickyTextInputLayout? = null

    private var selectedCountry: Country? = null

    /**
     * Flipped only in onEmailTextChanged, so the completion adapter is rebuilt just when the email
     * text moves between the plain form and the form with a domain.
     */
    private var isEmailAutocompleteLocalList = true // True when autocomplete is filled from local phone attached emails

    /**
     * A second dialog is shown only if none is found under the tag or the found one is not
     * resumed, so a double tap does not stack two dialogs. The target fragment routes the picked
     * country to onActivityResult with the request code.
     */
    private val phoneClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.container_country_code -> {
                    val fragmentManager = fragmentManager!!
                    val existingCountryCodeDialogFragment = fragmentManager.findFragmentByTag(CountryCodeDialogFragment.TAG)
                    if (existingCountryCodeDialogFragment == null || !existingCountryCodeDialogFragment.isResumed) {
                        val countryCodeDialogFragment = CountryCodeDialogFragment.newInstance(selectedCountry)
                        countryCodeDialogFragment.setTargetFragment(this@LoginFormFragment, REQUEST_CODE_COUNTRY_CODE)
                        countryCodeDialogFragment.show(fragmentManager, CountryCodeDialogFragment.TAG)
                        onCountryCodeClicked()
                    }
                }

                R.id.edit_text -> onPhoneEditTextClicked()
            }
        }
    }

    private val emailClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.edit_text -> onEmailEditTextClicked()
            }
        }
    }

    private val passwordClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.edit_text -> onPasswordEditTextClicked()

                // The check reads the input type before the toggle. If the password is visible at
                // click time, FLAG_SECURE is cleared and the hide hook runs. Otherwise the window
                // gets FLAG_SECURE and the show hook runs.
                R.id.txt_show -> if (passwordEditText!!.isVisiblePasswordInputType) {
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    onHidePasswordClicked()
                } else {
                    activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                    onShowPasswordClicked()
                }
            }
        }
    }

    /**
     * Closes the keyboard before handing the back press to the parent, which decides the return
     * value.
     */
    override fun onBackPressed(): Boolean {
        view?.let { ViewUtils.closeSoftKeyboard(it) }
        return super.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = createView(inflater, container, savedInstanceState)
        phoneEditText = view.findViewById(R.id.edit_phone)
        emailEditText = view.findViewById(R.id.edit_email)
        passwordEditText = view.findViewById(R.id.edit_password)

        // Shown only when the boolean resource is true. If the context is missing, the comparison
        // with true fails and the warning is hidden.
        view.findViewById<View>(R.id.txt_permanent_sign_in_warning).visibility =
            if (context?.resources?.getBoolean(R.bool.show_permanent_sign_in_warning) == true)
                View.VISIBLE
            else
                View.GONE

        // The text is restored before the watchers are attached below, so restoring does not fire
        // onAnyTextChanged or switch the email completion list.
        if (savedInstanceState != null) {
            // Regenerate data from instance state
            setCountry(savedInstanceState.getSerializable(EXTRA_COUNTRY_CODE) as? Country)
            phoneEditText!!.setText(savedInstanceState.getString(EXTRA_PHONE))
            emailEditText!!.setText(savedInstanceState.getString(EXTRA_EMAIL))
            passwordEditText!!.setText(savedInstanceState.getString(EXTRA_PASSWORD))
        } else {
            // A starting country is chosen only when the phone field is empty after createView.
            if (!phoneEditText!!.hasText()) {
                var country: Country
                try {
                    // Read default locale from device and set data
                    val locale = ResourceUtils.getLocale(context)
                    // A nonzero default_country_code resource wins. For example, 44 is used as it
                    // is, paired with the locale's region. A zero value, or a null context, falls
                    // back to looking up the code for the locale's region.
                    var countryCode = context?.resources?.getInteger(R.integer.default_country_code) ?: 0
                    if (countryCode == 0) {
                        countryCode = PhoneUtils.getInstance().getCountryCodeForRegion(locale.country)
                    }
                    country = Country(null, countryCode, locale.country)
                    Log.d(TAG, "Read country from device: $country")
                } catch (e: IllegalArgumentException) {
                    // Default to US
                    country = DEFAULT_COUNTRY
                    Log.w(TAG, "Error reading country from device, defaulted to $country", e)
                }

                // setCountry also pushes the numeric code into the phone field's country display.
                setCountry(country)
            }
        }

        // This starts with the account list, which matches the initial value true of
        // isEmailAutocompleteLocalList.
        fillAutocompleteListWithEmailAccounts()

        phoneEditText!!.addTextChangedListener(FieldTextWatcher(phoneEditText!!))
        emailEditText!!.addTextChangedListener(EmailTextWatcher(emailEditText!!))
        passwordEditText!!.addTextChangedListener(FieldTextWatcher(passwordEditText!!))

        phoneEditText!!.setOnEditTextClickListener(phoneClickListener)
        emailEditText!!.setOnEditTextClickListener(emailClickListener)

        // Only the password field listens for editor actions, so the keyboard's done key submits
        // from there.
        passwordEditText!!.editText!!.setOnEditorActionListener(this)
        passwordEditText!!.setOnEditTextClickListener(passwordClickListener)
        passwordEditText!!.setOnShowHideClickListener(passwordClickListener)

        phoneEditText!!.setOnCountryCodeClickListener(phoneClickListener)

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The country and all three texts, the password included, go into the Bundle under the
        // same keys that onCreateView reads back.
        outState.putSerializable(EXTRA_COUNTRY_CODE, selectedCountry)
        outState.putString(EXTRA_PHONE, phoneEditText!!.text.toString())
        outState.putString(EXTRA_EMAIL, emailEditText!!.text.toString())
        outState.putString(EXTRA_PASSWORD, passwordEditText!!.text.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            // The intent is assumed non-null on RESULT_OK. The dialog returns the country under
            // the same key used for saved state.
            val country = data!!.getSerializableExtra(EXTRA_COUNTRY_CODE) as? Country
            val countryHasChanged = selectedCountry != country

            // Errors are cleared and the country reset only when the pick differs by equality.
            // Picking the same country again leaves the errors as they are.
            if (countryHasChanged) {
                phoneEditText!!.setError(null)
                passwordEditText!!.setError(false)

                setCountry(country)
            }

            // Focus returns to the phone field only when it is still empty, so that input can
            // start at once.
            val length = phoneEditText!!.text.length

            if (length == 0) {
                // When no phone is entered, give it focus and show the soft keyboard
                ViewUtils.showSoftKeyboard(phoneEditText!!.editText!!)
            }
        }
    }

    /**
     * Re-points a dialog that survived the fragment being recreated, so that its result reaches
     * this instance and not the old one.
     */
    override fun onResume() {
        super.onResume()

        // Reset the target fragment on an existing CountryCodeDialogFragment
        val fragmentManager = fragmentManager!!
        val existingCountryCodeDialogFragment = fragmentManager.findFragmentByTag(CountryCodeDialogFragment.TAG)

        if (existingCountryCodeDialogFragment != null) {
            existingCountryCodeDialogFragment.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE)
        }
    }

    /**
     * Always returns true, so the action is consumed even when submit is disabled and nothing
     * happens.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Handle soft keyboard done event as if the done button was clicked
        if (actionId == EditorInfo.IME_ACTION_DONE && isSubmitButtonEnabled()) {
            submit()
        }
        return true
    }

    /**
     * Override this method to create your view within the onCreateView method of this fragment
     */
    protected abstract fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View

    /**
     * Submit the form.
     */
    protected abstract fun submit()

    /**
     * Gates the keyboard done action in onEditorAction; the subclass decides what counts as a
     * complete form.
     */
    protected abstract fun isSubmitButtonEnabled(): Boolean

    protected abstract fun onCountryCodeClicked()

    /**
     * Called after every text change in any of the three fields, from both watcher classes.
     */
    protected abstract fun onAnyTextChanged()

    protected abstract fun onPhoneEditTextClicked()

    protected abstract fun onEmailEditTextClicked()

    protected abstract fun onPasswordEditTextClicked()

    protected abstract fun onHidePasswordClicked()

    protected abstract fun onShowPasswordClicked()

    /**
     * A null country is stored, but the field keeps the code it showed before.
     */
    private fun setCountry(country: Country?) {
        selectedCountry = country

        if (country != null) {
            phoneEditText!!.setCountryCode(country.code)
        }
    }

    /**
     * Account emails are offered only with the GET_ACCOUNTS permission granted. Without it, or
     * with no accounts, the adapter gets an empty array. The !! on context assumes the fragment is
     * attached.
     */
    private fun fillAutocompleteListWithEmailAccounts() {
        var emailsAvailable: Array<String>? = null
        val context = context!!
        if (PermissionUtils.hasPermission(context, Manifest.permission.GET_ACCOUNTS)) {
            // Fill autocomplete from attached accounts on the phone
            val authenticator = getKoin().rootScope.get<MojioAuthenticator>()
            val accounts = authenticator.emails
            if (accounts.isNotEmpty()) {
                emailsAvailable = accounts.toTypedArray()
            }
        }
        if (emailsAvailable == null) {
            emailsAvailable = arrayOf()
        }
        emailEditText!!.setCompletionAdapter(ArrayAdapter(
            context,
            android.R.layout.simple_dropdown_item_1line,
            emailsAvailable
        ))
    }

    /**
     * For example, "john@gm" splits into "john" and "gm", so the list becomes "john@" plus each
     * entry of EmailDomains.LIST. "john@" has an empty second part, and "a@b@c" has three parts,
     * so both switch back to the account list. The domain list keeps the part before the @
     * captured at the switch until the text leaves the two-part form.
     */
    private fun onEmailTextChanged(s: CharSequence) {

        val items = TextUtils.split(s.toString(), "@")
        if (items.size == 2 && items[1].length > 0) {
            if (isEmailAutocompleteLocalList) {
                isEmailAutocompleteLocalList = false // Prevent adding the same data to autocomplete
                val emails = arrayOfNulls<String>(EmailDomains.LIST.size)
                for (i in emails.indices) {
                    emails[i] = items[0] + "@" + EmailDomains.LIST[i]
                }
                emailEditText!!.setCompletionAdapter(ArrayAdapter(
                    context!!,
                    android.R.layout.simple_dropdown_item_1line,
                    emails
                ))
            }
        } else {
            if (!isEmailAutocompleteLocalList) {
                isEmailAutocompleteLocalList = true // Prevent adding the same data to autocomplete
                fillAutocompleteListWithEmailAccounts()
            }
        }
    }

    /**
     * Used for the phone and password fields: after the base class handles the change, it notifies
     * the subclass.
     */
    inner class FieldTextWatcher(editText: StickyTextInputLayout) : ClearErrorTextWatcher(editText) {

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            super.onTextChanged(s, start, before, count)

            onAnyTextChanged()
        }

    }

    /**
     * Like FieldTextWatcher, but it also feeds each change to the email completion switch.
     */
    private inner class EmailTextWatcher(editText: StickyTextInputLayout) : ClearErrorTextWatcher(editText) {

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            super.onTextChanged(s, start, before, count)

            onAnyTextChanged()

            onEmailTextChanged(s)
        }
    }

    companion object {

        private val TAG = LoginFormFragment::class.java.simpleName
        ////////////////////////////////////////////////////////////////////////////////////////////////
        // Constants
        ////////////////////////////////////////////////////////////////////////////////////////////////
        private const val REQUEST_CODE_COUNTRY_CODE = 9998
        /**
         * This key is shared by the saved-state Bundle and the dialog's result intent.
         */
        private const val EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE"
        private const val EXTRA_PHONE = "EXTRA_PHONE"
        private const val EXTRA_EMAIL = "EXTRA_EMAIL"
        private const val EXTRA_PASSWORD = "EXTRA_PASSWORD"

        /**
         * Used when reading the device country throws IllegalArgumentException: code 1 with the US
         * region.
         */
        private val DEFAULT_COUNTRY = Country(null, 1, Locale.US.country)
    }
}
