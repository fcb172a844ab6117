/*
 * Drives the screen where a user types the PIN that was texted to their phone number. onCreate
 * reads the user ID, number and close flag from arguments, and onCreateView binds the views and
 * fills in the instructions. The PIN is submitted as soon as every digit is entered. On success,
 * every other number on the user's account is deleted, the verified number is returned to the
 * activity and the activity finishes. A loader supplies the user's numbers, onResume re-fetches
 * the user, and resend requests are limited to one per 30 seconds.
 */
package io.moj.mobile.android.motion.ui.sms

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.gson.Gson
import com.google.i18n.phonenumbers.NumberParseException

import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.User
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.java.sdk.model.values.PhoneNumber
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.AddUpdatePhoneSendPinCallback
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.callback.ValidatePinCallback
import io.moj.mobile.android.motion.data.loader.UserLoaderCallbacks
import io.moj.mobile.android.motion.data.model.ModelStateError
import io.moj.mobile.android.motion.task.OnLogoutCallback
import io.moj.mobile.android.motion.ui.BaseMenuFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.widget.PinTextInputLayout
import io.moj.mobile.android.motion.util.ErrorUtils
import io.moj.mobile.android.motion.util.SpanUtils
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.module.utility.android.extension.getTAG
import io.moj.mobile.module.utility.android.io.network.RegistrationUtils
import io.moj.mobile.module.utility.android.os.ResourceUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils

import java.lang.ref.WeakReference
import java.util.regex.Pattern

import org.koin.android.ext.android.get

import retrofit2.Call
import retrofit2.Response

/**
 * Fragment for user to input their PIN that was sent as an SMS message to verify the user's phone number.
 */
class SmsVerificationFragment : BaseMenuFragment(), PinTextInputLayout.OnPinChangedListener, View.OnClickListener,
    UserLoaderCallbacks.Listener, ValidatePinCallback.Listener, AddUpdatePhoneSendPinCallback.Listener {

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var instructionsTextView: TextView
    private lateinit var pinTextInputLayout: PinTextInputLayout
    /**
     * Number the PIN was sent to. It comes from arguments on first creation and from saved state
     * after a restore, and setPhoneNumber can replace it later.
     */
    private var phoneNumber: String? = null
    /**
     * Read once in onCreate. The menu reads the same argument straight from the bundle instead of
     * this field.
     */
    private var logoutOnClose: Boolean = false

    private var userId: String? = null
    /**
     * Set by the user loader and null until it delivers. While it is null, a successful
     * verification deletes no other numbers.
     */
    private var userPhoneNumbers: Array<PhoneNumber>? = null
    /**
     * Wall-clock milliseconds when the last resend request was sent. The starting value of 0 lets
     * the first resend tap through at once.
     */
    private var lastSendCodeTime: Long = 0

    /**
     * Holds the fragment only weakly, so the span set on the TextView does not keep the fragment
     * alive.
     */
    private val updateNumberClickListener = UpdateNumberClickListener(this)

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_sms_verification
    }

    override fun getFragmentTitle(): Int {
        return R.string.sms_verification_header
    }

    /**
     * The close item appears only when the logout-on-close argument is true. Both a false flag and
     * missing arguments give 0, meaning no menu layout.
     */
    override fun getFragmentOptionMenuLayout(): Int {
        return arguments?.let { args ->
            when (args.getBoolean(ARG_LOGOUT_ON_CLOSE)) {
                true -> R.menu.menu_close_clear
                false -> 0
            }
        } ?: 0
    }

    override fun getMenuClickItems(): List<Int> {
        return listOf(R.id.close)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return false
    }

    override fun getBackTappedEvent(): Event {
        return Event.LOGIN_PHONE_VERIFICATION_BACK_TAPPED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires arguments as set by newInstance; a fragment created without them throws here.
        val arguments = arguments!!
        userId = arguments.getString(ARG_USER_ID)
        // After a restore, the saved value is used instead of the argument, because setPhoneNumber
        // may have changed the number since the fragment was created.
        phoneNumber = if (savedInstanceState == null) arguments.getString(ARG_PHONE_NUMBER) else savedInstanceState.getString(
            KEY_PHONE_NUMBER)
        logoutOnClose = arguments.getBoolean(ARG_LOGOUT_ON_CLOSE)
    }

    /**
     * Views must be bound before initializeData runs, since it writes into the PIN field and the
     * instructions view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        coordinatorLayout = root.findViewById(R.id.coordinator)
        instructionsTextView = root.findViewById(R.id.txt_instructions)
        pinTextInputLayout = root.findViewById(R.id.edit_pin)
        pinTextInputLayout.setOnPinChangedListener(this)
        val resendCodeView: TextView = root.findViewById(R.id.btn_resend)
        resendCodeView.setOnClickListener(this)
        setupLinkedResendCodeView()

        trackEvent(Event.VERIFY_MOBILE_NUMBER_SCREEN)
        initializeData()
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Load the user. After a restore, initLoader hands the kept loader to the new callbacks.
        val loaderArgs = UserLoaderCallbacks.newArguments(userId)
        loaderManager.initLoader(LOADER_ID_USER, loaderArgs,
            UserLoaderCallbacks.newInstance(context!!, this))
    }

    override fun onResume() {
        super.onResume()

        // Fetches the user again on every resume. The response goes to a DataPersistingCallback
        // built with the app.
        syncUser()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that a number changed through setPhoneNumber survives recreation; onCreate
        // prefers this value over the argument.
        outState.putString(KEY_PHONE_NUMBER, phoneNumber)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Asks for confirmation before logging out. The dialog's target is this fragment with
            // REQUEST_CODE_LOGOUT, so its answer arrives in onActivityResult. Nothing happens if
            // the fragment has no fragment manager.
            R.id.btn_close -> {
                val context = context
                val fragmentManager = fragmentManager ?: return
                context?.let {
                    AlertDialogFragment.Builder(it)
                        .title(R.string.settings_account_dialog_title_logout)
                        .message(R.string.settings_account_dialog_message_logout)
                        .cancelable(true)
                        .positiveButton(R.string.settings_account_dialog_button_positive_logout)
                        .negativeButton(R.string.cancel)
                        .target(this, REQUEST_CODE_LOGOUT)
                        .show(fragmentManager, TAG_DIALOG_LOGOUT)
                }
            }
            R.id.btn_resend -> {
                // Allowed only once more than 30000 ms have passed since the last send. Example:
                // with a send at 100000, a tap at 125000 gives 130000 < 125000, which is false, so
                // the wait dialog shows. A tap at 131000 resends.
                if (lastSendCodeTime + RESEND_CODE_TIMEOUT < System.currentTimeMillis()) {
                    trackEvent(Event.LOGIN_PHONE_VERIFICATION_RESEND_CODE_TAPPED)
                    pinTextInputLayout.setText(null)
                    syncData(REQUEST_CODE_API_RESEND_CODE)
                } else {
                    showResendCodeTimeoutDialog()
                }
            }
        }
    }

    override fun onPinChanged(pin: String) {
        // Clear error.
        pinTextInputLayout.setError(null)

        // Submit the PIN once all digits are entered.
        if (pin.length == pinTextInputLayout.digits) {
            syncData(REQUEST_CODE_API_VALIDATE_PIN)
        }
    }

    // region API

    override fun syncData(requestCode: Int) {
        // Dispatches on the request code. Each branch shows a progress dialog, and the matching
        // success or error listener method dismisses it.
        when (requestCode) {
            REQUEST_CODE_API_VALIDATE_PIN -> {
                dialogHelper?.showProgress(R.string.sign_up_dialog_validating_message)
                val pin = pinTextInputLayout.text
                val client: MojioClient = get()
                val callback = ValidatePinCallback(this, REQUEST_CODE_API_VALIDATE_PIN, true,
                    Event.LOGIN_PHONE_VERIFICATION_TIMEOUT)
                val mojioRestService = client.rest()
                val call = mojioRestService.verifyPin(userId, phoneNumber, pin)
                // The validate callback is wrapped with the app before it is enqueued, and its
                // outcome comes back as onApiValidatePinSuccess or onApiValidatePinError.
                call.enqueue(DataPersistingCallback.wrap(app, callback))
            }
            REQUEST_CODE_API_RESEND_CODE -> {
                dialogHelper?.showProgress(R.string.sending)
                val client: MojioClient = get()
                val call = client.rest().addUpdatePhone(userId, phoneNumber, true)
                call.enqueue(AddUpdatePhoneSendPinCallback(this, REQUEST_CODE_API_RESEND_CODE, true,
                    Event.LOGIN_UPDATE_PHONE_NUMBER_ERROR_TIMEOUT))
                // Stamped when the request is sent, not when it succeeds, so a failed send still
                // starts the 30-second wait.
                lastSendCodeTime = System.currentTimeMillis()
            }
        }
    }

    override fun onUserLoaded(user: User?) {
        // A null user clears the list, which also skips deletions on a later success.
        userPhoneNumbers = user?.phoneNumbers
    }

    override fun onApiValidatePinSuccess(phoneNumber: PhoneNumber?) {
        trackEvent(Event.LOGIN_PHONE_VERIFICATION_SUCCESS)
        dialogHelper?.dismissProgress()

        // Deletes each account number whose text differs from the verified one. The deletes are
        // fire-and-forget, and each one re-fetches the user when it completes. The activity
        // finishes right away without waiting for them.
        userPhoneNumbers?.let { userPhoneNumbers ->
            userId?.let { userId ->
                for (userPhoneNumber in userPhoneNumbers) {
                    if (!TextUtils.equals(userPhoneNumber.phoneNumber, this.phoneNumber)) {
                        val client: MojioClient = get()
                        val mojioRestService = client.rest()
                        val call = mojioRestService.deletePhone(userId, userPhoneNumber.phoneNumber)
                        call.enqueue(DeletePhoneCallback(this))
                    }
                }
            }
        }

        val result = Intent()
        // Returned to the caller under KEY_NEW_PHONE_NUMBER together with RESULT_OK.
        result.putExtra(KEY_NEW_PHONE_NUMBER, this.phoneNumber)
        this.activity!!.setResult(Activity.RESULT_OK, result)
        this.activity!!.finish()
    }

    override fun onApiValidatePinError(call: Call<PhoneNumber>?, response: Response<PhoneNumber>?) {
        trackEvent(Event.LOGIN_PHONE_VERIFICATION_FAILED)

        dialogHelper?.dismissProgress()
        // An error shows only when the response yields a registration response that carries a
        // message.
        RegistrationUtils.buildResponse(response)?.let { registrationResponse ->
            registrationResponse.message?.let { message ->
                ModelStateError.fromError(message)?.run {
                    // Example: a message containing only the number 15 gives 15, and the string
                    // resource is formatted with 15. A message with no number, or with two numbers
                    // such as 3 and 15, gives -1 and the unformatted string.
                    val lockoutMinutes = getAccountLockedTimeMinutes(registrationResponse.message)
                    val errorMessage: String = if (lockoutMinutes == -1) {
                        pinTextInputLayout.context.getString(this.resId)
                    } else {
                        pinTextInputLayout.context.getString(this.resId, lockoutMinutes)
                    }
                    onPhoneVerificationFailureAccountLocked(errorMessage)
                } ?: run {
                    dialogHelper?.dismissProgress()
                    pinTextInputLayout.setError(R.string.sms_verification_error_invalid_code)
                }
            }
        }
    }

    /**
     * Shows the already formatted message in a single-button alert under the network-error title.
     */
    private fun onPhoneVerificationFailureAccountLocked(errorMessage: String) {
        dialogHelper?.dismissProgress()
        val alertDialogFragment = AlertDialogFragment.newInstance(R.string.dialog_title_network_error,
            errorMessage,
            getString(R.string.ok), null, null, true)
        alertDialogFragment.show(fragmentManager!!, AlertDialogFragment::class.java.simpleName)
    }

    // Returns the number in the message if it contains exactly one, -1 otherwise.
    private fun getAccountLockedTimeMinutes(errorMessage: String?): Int {
        if (errorMessage != null) {
            // Collects every run of digits in the message. For "try again in 30 minutes" the list
            // is [30], so the method returns 30.
            val matcher = Pattern.compile("\\d+").matcher(errorMessage)
            val matches = ArrayList<Int>()
            while (matcher.find()) {
                matches.add(Integer.valueOf(matcher.group()))
            }
            if (matches.size == 1) {
                return matches[0]
            }
        }
        return -1
    }

    override fun onApiAddUpdatePhoneSendPinSuccess(phoneNumber: PhoneNumber?) {
        dialogHelper?.dismissProgress()

        Toast.makeText(context, R.string.sms_verification_resend_confirmation, Toast.LENGTH_SHORT).show()
    }

    override fun onApiAddUpdatePhoneSendPinError(call: Call<PhoneNumber>?, response: Response<PhoneNumber>?) {
        val gson: Gson = get()
        val error = ErrorUtils.getModelStateError(gson, response)
        // Falls back to the generic server error when the response carries no recognised
        // model-state error.
        val messageId = if (error != null) error.resId else R.string.error_server

        dialogHelper?.dismissProgress()

        // The PIN timeout integer is passed as a format argument. A message without a placeholder
        // ignores it, as String.format drops extra arguments.
        dialogHelper?.showErrorMessageDialog(R.string.dialog_title_network_error,
            getString(messageId, resources.getInteger(R.integer.sign_up_pin_verification_timeout)), true)
    }

    // endregion API

    private fun showResendCodeTimeoutDialog() {
        // Shown when resend is tapped before the 30-second wait has passed. Only an OK button is
        // offered.
        AlertDialogFragment.Builder(requireContext())
            .title(R.string.sms_verification_resend_code_timeout_title)
            .message(R.string.sms_verification_resend_code_timeout_message)
            .positiveButton(R.string.ok)
            .show(requireFragmentManager(), TAG_DIALOG_RESEND_CODE_TIMEOUT)
    }

    /**
     * Replaces the number used by later validate, resend and delete calls, and rewrites the
     * instructions. It needs the views from onCreateView to be bound first.
     */
    fun setPhoneNumber(phoneNumber: String?) {
        this.phoneNumber = phoneNumber
        initializeData()
    }

    /**
     * Embeds the linkable phrase inside the full sentence and attaches the click listener to that
     * phrase. LinkMovementMethod is what lets taps on the link reach the listener.
     */
    private fun setupLinkedResendCodeView() {
        val updatePhoneTextView: TextView = root.findViewById(R.id.txt_update_number)
        val linkableText: String = getString(R.string.sms_verification_wrong_phone_number_linked)
        val text: String = getString(R.string.sms_verification_wrong_phone_number,
            linkableText)
        val span: Spannable = SpanUtils.getLinkableText(context!!, text, linkableText, updateNumberClickListener)

        updatePhoneTextView.text = span
        updatePhoneTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Acts only when both the user ID and the number are set and the host activity is an
     * SmsVerificationActivity. Otherwise the tap is ignored.
     */
    private fun updateNumberClicked() {
        userId?.let { userId ->
            phoneNumber?.let { phoneNumber ->
                trackEvent(Event.LOGIN_PHONE_VERIFICATION_UPDATE_PHONE_NUMBER_TAPPED)

                (activity as? SmsVerificationActivity)
                    ?.onPhoneUpdateRequestedFromSmsScreen(userId, phoneNumber)
            }
        }
    }

    private fun initializeData() {
        // With no number, the PIN field and the instructions are left untouched.
        val phoneNumber = phoneNumber ?: return
        pinTextInputLayout.setText("")
        // If libphonenumber cannot parse the number for the current locale, the backup
        // instructions are used, which contain no number.
        val instructions = try {
            val locale = ResourceUtils.getLocale(context)
            getString(R.string.sms_verification_instructions,
                PhoneUtils.formatFriendly(phoneNumber, locale))
        } catch (e: NumberParseException) {
            Log.e(getTAG(), "Error formatting phone number, using placeholder", e)
            getString(R.string.sms_verification_instructions_backup)
        }
        instructionsTextView.text = instructions
    }

    private fun syncUser() {
        val userId = userId
        if (userId != null) {
            val client: MojioClient = get()
            val call = client.rest().getUser(userId)
            call.enqueue(DataPersistingCallback(app, getTAG(), "GetUser"))
        }
    }

    /**
     * Same fetch as syncUser(), but the App is supplied by the caller. DeletePhoneCallback passes
     * the App it captured when it was created.
     */
    private fun syncUser(app: App) {
        val userId = userId
        if (userId != null) {
            val client: MojioClient = get()
            val call = client.rest().getUser(userId)
            call.enqueue(DataPersistingCallback(app, getTAG(), "GetUser"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Logs out only on the dialog's positive result. The progress dialog stays up while
            // OnLogoutCallback handles completion.
            REQUEST_CODE_LOGOUT -> if (resultCode == Activity.RESULT_OK) {
                dialogHelper?.showProgress(R.string.logging_out)
                app?.logout(OnLogoutCallback(this))
            }
        }
    }

    /**
     * Forwards taps on the linked phrase to the fragment. Once the fragment is collected, the weak
     * property reads null and taps do nothing.
     */
    class UpdateNumberClickListener internal constructor(parent: SmsVerificationFragment) : View.OnClickListener {

        private val parentWeak: SmsVerificationFragment? by weak(parent)

        override fun onClick(v: View?) {
            parentWeak?.updateNumberClicked()
        }
    }

    /**
     * Re-fetches the user after each phone deletion, whether it succeeded or failed, so the stored
     * user matches the server.
     */
    private class DeletePhoneCallback(parent: SmsVerificationFragment) :
        LoggingCallback<MessageResponse>(parent.context, parent.getTAG()) {

        private val parentRef: WeakReference<SmsVerificationFragment>
        private val app: App?

        init {
            this.parentRef = WeakReference(parent)
            // The app is captured while the fragment is still reachable and is reused in both
            // outcomes below.
            this.app = parentRef.get()?.app
        }

        override fun onCallbackResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
            // Nothing happens if the fragment has already been collected.
            parentRef.get()?.syncUser(app!!)
        }

        override fun onCallbackFailure(call: Call<MessageResponse>, t: Throwable) {
            parentRef.get()?.syncUser(app!!)
        }
    }

    companion object {
        private val TAG = SmsVerificationFragment::class.java.simpleName

        private const val ARG_USER_ID = "ARG_USER_ID"
        private const val ARG_PHONE_NUMBER = "ARG_PHONE_NUMBER"
        private const val ARG_LOGOUT_ON_CLOSE = "ARG_LOGOUT_ON_CLOSE"

        private const val KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER"
        private const val KEY_NEW_PHONE_NUMBER = "KEY_NEW_PHONE_NUMBER"

        /**
         * These codes choose the syncData branch; REQUEST_CODE_LOGOUT matches the logout dialog's
         * result in onActivityResult.
         */
        private const val REQUEST_CODE_API_VALIDATE_PIN = 0x00
        private const val REQUEST_CODE_API_RESEND_CODE = 0x01
        private const val REQUEST_CODE_LOGOUT = 0x02

        private const val LOADER_ID_USER = 0x00
        private const val TAG_DIALOG_LOGOUT = "TAG_DIALOG_LOGOUT"
        private const val TAG_DIALOG_RESEND_CODE_TIMEOUT = "TAG_DIALOG_RESEND_CODE_TIMEOUT"

        // Timeout before resending code.
        private const val RESEND_CODE_TIMEOUT = 30 * 1000

        /**
         * @param userId      User ID.
         * @param phoneNumber The phone number the PIN was sent to.
         * @param logoutOnClose Whether or not logout when closing.
         */
        fun newInstance(userId: String?, phoneNumber: String?, logoutOnClose: Boolean): SmsVerificationFragment {
            // onCreate reads these keys back, so every instance must be created through this
            // method.
            val args = Bundle()
            args.putString(ARG_USER_ID, userId)
            args.putString(ARG_PHONE_NUMBER, phoneNumber)
            args.putBoolean(ARG_LOGOUT_ON_CLOSE, logoutOnClose)

            val fragment = SmsVerificationFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
