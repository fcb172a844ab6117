/*
 * Collects a phone number, asks the server to text a PIN to it, and hands the sent number to
 * AddUpdatePhoneActivity.onPinSent. onCreate takes the user id and current number from the
 * arguments. The country is restored from saved state or derived by defaultCountry, and the
 * country dialog can replace it through onActivityResult. submit validates the input, prefixes the
 * country code, rejects a number equal to the current one, and stores it in sentPhoneNumber for
 * syncData and the success callback. In logout-on-close mode, back is disabled and a close item
 * asks to sign out instead.
 */
package io.moj.mobile.android.motion.ui.phone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.gson.Gson
import io.moj.java.sdk.model.values.Country
import io.moj.java.sdk.model.values.PhoneNumber
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.AddUpdatePhoneSendPinCallback
import io.moj.mobile.android.motion.task.OnLogoutCallback
import io.moj.mobile.android.motion.ui.BaseMenuFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher
import io.moj.mobile.android.motion.ui.shared.CountryCodeDialogFragment
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import io.moj.mobile.android.motion.util.ErrorUtils
import io.moj.mobile.module.utility.android.os.ResourceUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import io.moj.mobile.module.utility.android.validation.ValidationUtils
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response

/**
 * The phone number form of AddUpdatePhoneActivity: a country code and a number, to which the
 * server texts a verification PIN. When a number is needed before the app can be used, the close
 * item offers to sign out instead.
 */
class AddUpdatePhoneFragment : BaseMenuFragment(), AddUpdatePhoneSendPinCallback.Listener {

    private lateinit var phoneEditText: StickyTextInputLayout
    private lateinit var sendButton: Button

    private var userId: String? = null
    private var currentPhoneNumber: String? = null
    private var country: Country? = null
    private var sentPhoneNumber: String? = null

    override fun getFragmentLayout(): Int = R.layout.fragment_add_update_phone

    /**
     * Without a current number the screen reads as adding one; with one, as updating it.
     */
    override fun getFragmentTitle(): Int =
        if (arguments?.getString(ARG_PHONE_NUMBER) == null) R.string.add_update_phone_header
        else R.string.add_update_phone_update_phone

    /**
     * Back is turned off exactly when the screen offers sign out on close.
     */
    override fun isBackEnabled(): Boolean = arguments?.getBoolean(ARG_LOGOUT_ON_CLOSE) != true

    /**
     * The close menu is inflated only in logout-on-close mode; otherwise 0 is returned in place of
     * a menu layout.
     */
    override fun getFragmentOptionMenuLayout(): Int =
        if (arguments?.getBoolean(ARG_LOGOUT_ON_CLOSE) == true) R.menu.menu_close_clear else 0

    override fun getMenuClickItems(): List<Int> = listOf(R.id.close)

    override fun onMenuItemClick(item: MenuItem?): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userId = arguments?.getString(ARG_USER_ID)
        currentPhoneNumber = arguments?.getString(ARG_PHONE_NUMBER)
        // as? binds tighter than ?:, so a missing or non-Country saved value falls back to
        // defaultCountry. A country picked earlier therefore survives recreation.
        country = savedInstanceState?.getSerializable(KEY_COUNTRY) as? Country ?: defaultCountry()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        phoneEditText = root.findViewById(R.id.edit_phone)
        // Shows the chosen country's code on the field, from which submit later reads it.
        country?.let { phoneEditText.setCountryCode(it.code) }
        phoneEditText.setOnCountryCodeClickListener(this)
        phoneEditText.addTextChangedListener(object : ClearErrorTextWatcher(phoneEditText) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                // The send button stays disabled while the number is blank.
                sendButton.isEnabled = s.isNotBlank()
            }
        })
        sendButton = root.findViewById(R.id.btn_send_code)
        sendButton.setOnClickListener(this)
        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate so the picked country outlives recreation.
        outState.putSerializable(KEY_COUNTRY, country)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume with the country dialog's tag and the request code its result is
        // matched on below.
        restoreTargetFragment(CountryCodeDialogFragment.TAG, this, REQUEST_CODE_COUNTRY_CODE)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The dialog opens on the current country and answers through onActivityResult under
            // REQUEST_CODE_COUNTRY_CODE.
            R.id.container_country_code -> CountryCodeDialogFragment.newInstance(country).let {
                it.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE)
                it.show(requireFragmentManager(), CountryCodeDialogFragment.TAG)
            }
            R.id.btn_send_code -> submit()
            // Sign-out needs confirmation; the dialog's answer comes back under
            // REQUEST_CODE_LOGOUT.
            R.id.btn_close -> AlertDialogFragment.Builder(requireContext())
                .title(R.string.settings_account_dialog_title_logout)
                .message(R.string.settings_account_dialog_message_logout)
                .cancelable(true)
                .positiveButton(R.string.settings_account_dialog_button_positive_logout)
                .negativeButton(R.string.cancel)
                .target(this, REQUEST_CODE_LOGOUT)
                .show(requireFragmentManager(), TAG_DIALOG_LOGOUT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only a RESULT_OK that carries a Country changes anything; cancelling keeps the
            // previous country.
            REQUEST_CODE_COUNTRY_CODE -> if (resultCode == Activity.RESULT_OK) {
                (data?.getSerializableExtra(CountryCodeDialogFragment.EXTRA_COUNTRY_CODE) as? Country)?.let {
                    country = it
                    phoneEditText.setCountryCode(it.code)
                    // Clears an error that may have been raised for the old country code.
                    phoneEditText.setError(null)
                }
            }
            REQUEST_CODE_LOGOUT -> if (resultCode == Activity.RESULT_OK) {
                // Progress stays up while the logout runs, which OnLogoutCallback reports back to
                // this fragment.
                dialogHelper?.showProgress(R.string.logging_out)
                app?.logout(OnLogoutCallback(this))
            }
        }
    }

    /**
     * The number is validated here first; the country code is put in front of it, as the server
     * keeps numbers with their country code.
     */
    private fun submit() {
        // When the fragment is detached, nothing is validated or sent.
        val context = context ?: return
        val phone = phoneEditText.text.toString().trim()
        // A returned message means the number is invalid and is shown on the field; null means it
        // passed.
        val error = ValidationUtils.validatePhoneNumber(context, phone)
        if (error != null) {
            phoneEditText.error = error
            return
        }
        // Country code and local number are joined before formatting, e.g. "+1" and "6045551234"
        // give "+16045551234".
        val phoneNumber = PhoneUtils.formatServer("${phoneEditText.countryCode}$phone")
        // Both numbers go through formatServer, so differences in formatting alone cannot hide
        // that they are the same number.
        if (currentPhoneNumber != null && PhoneUtils.formatServer(currentPhoneNumber!!) == phoneNumber) {
            phoneEditText.error = getString(R.string.add_update_phone_same_number_error)
            return
        }
        // Kept for the request and as the fallback number once the PIN is sent.
        sentPhoneNumber = phoneNumber
        syncData(REQUEST_CODE_API_SEND_PIN)
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_SEND_PIN -> {
                dialogHelper?.showProgress(R.string.sending)
                get<MojioClient>().rest().addUpdatePhone(userId, sentPhoneNumber, true)
                    .enqueue(AddUpdatePhoneSendPinCallback(this, REQUEST_CODE_API_SEND_PIN, true,
                        Event.LOGIN_UPDATE_PHONE_NUMBER_ERROR_TIMEOUT))
            }
        }
    }

    override fun onApiAddUpdatePhoneSendPinSuccess(phoneNumber: PhoneNumber?) {
        dialogHelper?.dismissProgress()
        // The number the server returns is preferred, then the one sent; with neither, there is no
        // handoff.
        val number = phoneNumber?.phoneNumber ?: sentPhoneNumber ?: return
        (activity as? AddUpdatePhoneActivity)?.onPinSent(userId, number)
    }

    /**
     * The server's reason (a number that is not valid or belongs to another account) shows on the
     * field.
     */
    override fun onApiAddUpdatePhoneSendPinError(call: Call<PhoneNumber>?, response: Response<PhoneNumber>?) {
        dialogHelper?.dismissProgress()
        // The model state error is read from the error response with Gson. Without a known one,
        // the generic server error is shown.
        val error = ErrorUtils.getModelStateError(get<Gson>(), response)
        phoneEditText.error = getString(error?.resId ?: R.string.error_server)
    }

    private fun defaultCountry(): Country {
        val locale = ResourceUtils.getLocale(context)
        return try {
            // A configured code of 0 means none, and the locale's region then supplies one.
            var countryCode = resources.getInteger(R.integer.default_country_code)
            if (countryCode == 0) {
                countryCode = PhoneUtils.getInstance().getCountryCodeForRegion(locale.country)
            }
            Country(null, countryCode, locale.country)
        } catch (e: IllegalArgumentException) {
            // Any IllegalArgumentException while building the country falls back to the United
            // States, code 1.
            Country(null, 1, "US")
        }
    }

    companion object {
        private const val ARG_USER_ID = "ARG_USER_ID"
        private const val ARG_PHONE_NUMBER = "ARG_PHONE_NUMBER"
        private const val ARG_LOGOUT_ON_CLOSE = "ARG_LOGOUT_ON_CLOSE"

        private const val KEY_COUNTRY = "KEY_COUNTRY"

        private const val REQUEST_CODE_API_SEND_PIN = 0
        private const val REQUEST_CODE_LOGOUT = 1
        /**
         * The request codes only need to differ from each other within this fragment, since
         * onActivityResult and syncData switch on them.
         */
        private const val REQUEST_CODE_COUNTRY_CODE = 9998

        private const val TAG_DIALOG_LOGOUT = "TAG_DIALOG_LOGOUT"

        fun newInstance(userId: String?, phoneNumber: String?, logoutOnClose: Boolean): AddUpdatePhoneFragment =
            AddUpdatePhoneFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_USER_ID, userId)
                    putString(ARG_PHONE_NUMBER, phoneNumber)
                    putBoolean(ARG_LOGOUT_ON_CLOSE, logoutOnClose)
                }
            }
    }
}
