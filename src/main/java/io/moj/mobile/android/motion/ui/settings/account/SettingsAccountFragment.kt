/*
 * Shows and edits the signed-in user's account settings: name, email, phone, measurement units,
 * logout and links to other settings screens. Loaders deliver the user and the asset-device map to
 * this fragment, which passes them to a SettingsAccountPresenter that owns the views. Taps on the
 * presenter's views call back here, and most open a dialog whose result returns through
 * onActivityResult under a request code. The entered value is validated and sent through the
 * MojioClient REST service. Private callback classes then update the dialogs and refetch the user.
 * The order matters: onCreate reads userId, and onCreateView builds the presenter, before
 * onActivityCreated starts the loaders that feed both.
 */
package io.moj.mobile.android.motion.ui.settings.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.apptentive.android.sdk.Apptentive
import com.google.gson.Gson
import io.moj.java.sdk.model.User
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.java.sdk.model.values.Email
import io.moj.java.sdk.model.values.PhoneNumber
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.DeletePhoneNumberCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.UserLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.MeasurementUnit
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.task.LogoutTask
import io.moj.mobile.android.motion.ui.featureNavigation.SplashActivityFeatureNavigator
import io.moj.mobile.android.motion.ui.settings.SettingsActivity
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.settings.payment.list.PaymentActivity
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment
import io.moj.mobile.android.motion.ui.sms.SmsVerificationActivity
import io.moj.mobile.android.motion.util.ErrorUtils
import io.moj.mobile.module.utility.android.extension.getTAG
import io.moj.mobile.module.utility.android.mojio.UserUtils
import io.moj.mobile.module.utility.android.os.IntentUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import io.moj.mobile.module.utility.android.validation.SanityUtils
import io.moj.mobile.module.utility.android.validation.ValidationUtils
import java.lang.ref.WeakReference
import nl.qbusict.cupboard.Cupboard
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

/**
 * Acts as the listener for the presenter, the unit picker, both loaders and phone deletion, so
 * every result from those sources arrives as a method call on this fragment.
 */
class SettingsAccountFragment : SettingsFragment(), SettingsAccountPresenter.OnSettingsChangedListener, UnitSelectorDialogFragment.OnUnitSelectListener, UserLoaderCallbacks.Listener, DeletePhoneNumberCallback.Listener, AssetDeviceMapLoaderCallbacks.Listener {

    /**
     * Created in onCreateView; any listener callback that arrives before then would throw, because
     * the property is lateinit.
     */
    private lateinit var presenter: SettingsAccountPresenter
    /**
     * Required argument set in onCreate and used as the target of every REST call made here.
     */
    private lateinit var userId: String
    /**
     * Latest user from the loader, and null until the first delivery. While it is null,
     * onEmailUpdated stops silently and onPhoneUpdated skips its duplicate check.
     */
    private var user: User? = null

    override
    val titleResId: Int get() = R.string.settings_account_title

    override
    fun getBackTappedEvent() = Event.ACCOUNT_BACK_TAPPED

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was built without arguments or without ARG_USER_ID, so instances
        // are expected to come from newInstance or newArguments.
        val args = arguments!!
        userId = args.getString(ARG_USER_ID)!!
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_settings_account, container, false)
        val args = arguments
        // Falls back to menu 0 when there are no arguments, although onCreate has already required
        // them by this point.
        val menu = if (args == null) 0 else args.getInt(ARG_MENU)
        val flavourManager = getKoin().rootScope.get<FlavourManager>()
        presenter = SettingsAccountPresenter(root, menu, flavourManager)
        presenter.setOnSettingsChangedListener(this)
        return root
    }

    override
    fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val loaderManager = loaderManager
        // restartLoader drops any existing loader with the same id and starts a fresh one, so the
        // user is queried again each time the activity is created. Both calls require a non-null
        // context.
        loaderManager.restartLoader(LOADER_ID_USER, UserLoaderCallbacks.newArguments(userId), UserLoaderCallbacks(context!!, this))
        loaderManager.restartLoader(LOADER_ID_ASSETS, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(context!!, this))

    }

    override
    fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // The isFirstLoad flag is ignored; every delivery goes to the presenter.
        presenter.onAssetDeviceMapLoaded(assetDeviceMap)
    }

    override
    fun onResume() {
        super.onResume()

        // Set target fragment for result
        val fragment = dialogHelper?.getDialog(EditTextDialogFragment.TAG)
        // Passing the dialog's own targetRequestCode back in keeps onActivityResult's routing by
        // request code intact for an edit dialog that is still showing.
        if (fragment != null) {
            fragment.setTargetFragment(this, fragment.targetRequestCode)
        }
    }

    override
    fun onUserLoaded(user: User?) {
        // Stored for the email and phone flows, which need the user's existing emails and phone
        // numbers.
        this.user = user
        presenter.setUser(user)
    }

    //region User

    override
    fun onNameClicked(user: User?) {
        trackEvent(Event.ACCOUNT_NAME_TAPPED)

        val context = context
        if (context != null) {
            val fm = fragmentManager
            if (fm != null) {
                // autoDismiss(false) keeps the dialog open after Save, so validation and server
                // errors can be shown in it with setEditDialogError. The success callbacks dismiss
                // it by EditTextDialogFragment.TAG.
                val builder = EditTextDialogFragment.Builder(context)
                        .title(R.string.settings_account_dialog_title_name)
                        .text(if (user == null) "" else UserUtils.getName(user))
                        .positiveButton(R.string.save)
                        .negativeButton(R.string.cancel)
                        .autoDismiss(false)
                        .inputType(EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS)
                        .target(this, REQUEST_CODE_EDIT_NAME)
                builder.show(fm, EditTextDialogFragment.TAG)
            }
        }
    }

    override
    fun onEmailClicked(user: User?) {
        trackEvent(Event.ACCOUNT_EMAIL_TAPPED)

        val context = context
        if (context != null) {
            val fm = fragmentManager
            if (fm != null) {
                // The field starts with the user's default email, or is empty when there is none.
                val defaultEmail = UserUtils.getDefaultEmail(user)
                val builder = EditTextDialogFragment.Builder(context)
                        .title(R.string.settings_account_dialog_title_email)
                        .text(if (defaultEmail == null) "" else defaultEmail)
                        .positiveButton(R.string.save)
                        .negativeButton(R.string.cancel)
                        .autoDismiss(false)
                        .inputType(EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .target(this, REQUEST_CODE_EDIT_EMAIL)
                builder.show(fm, EditTextDialogFragment.TAG)
            }
        }
    }

    override
    fun onPhoneClicked(user: User?) {
        trackEvent(Event.ACCOUNT_MOBILE_NUMBER_TAPPED)
        val context = context
        if (context != null) {
            val fm = fragmentManager
            if (fm != null) {
                // Unlike the name and email dialogs, this one always opens empty; a number already
                // on the account is rejected later in onPhoneUpdated.
                val builder = EditTextDialogFragment.Builder(context)
                        .title(R.string.add_update_phone_update_phone)
                        .text("")
                        .description(R.string.phone_footer)
                        .positiveButton(R.string.save)
                        .negativeButton(R.string.cancel)
                        .autoDismiss(false)
                        .inputType(EditorInfo.TYPE_CLASS_PHONE)
                        .target(this, REQUEST_CODE_EDIT_PHONE)
                builder.show(fm, EditTextDialogFragment.TAG)
            }
        }
    }

    override
    fun onEmergencyContactsClicked() {
        settingsActivity.onSosSelected()
    }

    override
    fun onExportTripsClicked(user: User?) {
        trackEvent(Event.ACCOUNT_EXPORT_TRIP_HISTORY_TAPPED)
        settingsActivity.onExportTripSelected()
    }

    override
    fun onPaymentClicked() {
        trackEvent(Event.NAVIGATION_MENU_PAYMENT_METHODS_TAPPED)
        startActivity(PaymentActivity.newIntent(requireContext(), false))
    }

    override
    fun onDevicesClicked() {
        trackEvent(Event.NAVIGATION_MENU_DEVICES_TAPPED)
        val context = context
        startActivity(if (context == null) null else SettingsActivity.newDevicesIntent(context))
    }

    // Name should have first name and last name. If only one value is supplied, it's assumed to be first name.
    private fun onNameUpdated(name: String) {
        // Trimming with it <= ' ' strips spaces and also control characters from both ends.
        var name = name
        name = name.trim { it <= ' ' }

        if (TextUtils.isEmpty(name)) {
            dialogHelper?.setEditDialogError(R.string.settings_account_dialog_empty_name)
            return
        }

        // Starts from a fresh User with both names set to "", so a one-word name also clears the
        // stored last name.
        val user = User()
        user.firstName = ""
        user.lastName = ""

        // Splits at the first space only. For example, "Ada King Lovelace" gives first "Ada" and
        // last "King Lovelace". "Ada   King" gives last "King" after the trim, and "Cher" gives
        // first "Cher" and an empty last name.
        val separatorIndex = name.indexOf(" ")
        if (separatorIndex > -1) {
            user.firstName = name.substring(0, separatorIndex)
            user.lastName = name.substring(separatorIndex + 1, name.length).trim { it <= ' ' }
        } else {
            user.firstName = name
        }

        val rest = getKoin().rootScope.get<MojioClient>().rest()
        // On success UpdateNameCallback dismisses the edit dialog; otherwise it shows the server's
        // error inside the dialog.
        rest?.updateUser(userId, user)?.enqueue(DataPersistingCallback.wrap(app, UpdateNameCallback(this)))
        dialogHelper?.showProgress(R.string.settings_account_dialog_message_updating)
    }

    private fun onEmailUpdated(email: String) {
        val email = email.trim { it <= ' ' }

        // Validation runs on the trimmed text. An empty result from onActivityResult fails here
        // and shows the invalid-email error.
        if (!ValidationUtils.isEmailValid(email)) {
            dialogHelper?.setEditDialogError(R.string.sign_up_error_invalid_email)
            return
        }

        // The existing user is needed because UpdateEmailCallback deletes that user's other emails
        // after a successful save.
        val user = user ?: return

        val rest = getKoin().rootScope.get<MojioClient>().rest()
        rest?.updateEmail(userId, email)?.enqueue(DataPersistingCallback.wrap(app, UpdateEmailCallback(this, user)))
        dialogHelper?.showProgress(R.string.settings_account_dialog_message_updating)
    }

    private fun onPhoneUpdated(phoneNumber: String) {
        // The number is converted to server format before validation, so the validation and the
        // duplicate check below both see the form the server stores.
        val updatedPhone = PhoneUtils.formatServer(phoneNumber.trim { it <= ' ' })
        val context = context ?: return
        val error = ValidationUtils.validatePhoneNumber(context, updatedPhone)
        if (error != null) {
            dialogHelper?.setEditDialogError(error)
            return
        }

        val user = user
        val phoneNumbers = user?.phoneNumbers ?: emptyArray()
        // Rejects a number already on the account, compared case-insensitively; null entries are
        // skipped.
        for (phone in phoneNumbers) {
            if (SanityUtils.isNull(phone)) continue
            if (phone.phoneNumber.equals(updatedPhone, true)) {
                dialogHelper?.setEditDialogError(R.string.add_update_phone_same_number_error)
                return
            }
        }

        val rest = getKoin().rootScope.get<MojioClient>().rest()
        rest?.addUpdatePhone(userId, updatedPhone, true)?.enqueue(DataPersistingCallback.wrap(app, UpdatePhoneCallback(this)))
        dialogHelper?.showProgress(R.string.settings_account_dialog_message_updating)
    }

    private fun onUnverifiedPhoneAdded(newPhoneNumber: String) {
        val context = context ?: return
        // After the server accepts the number, SMS verification runs. Its result returns as
        // REQUEST_CODE_CHANGED_PHONE, and the other numbers are removed there.
        startActivityForResult(SmsVerificationActivity.newIntent(context, userId, newPhoneNumber, false), REQUEST_CODE_CHANGED_PHONE)
    }

    private fun syncUser() {
        // Refetches the user by id through a DataPersistingCallback tagged "GetUser". This runs
        // after every edit, email delete and phone delete.
        getKoin().rootScope.get<MojioClient>().rest()?.getUser(userId)?.enqueue(DataPersistingCallback(app, this.getTAG(), "GetUser"))
    }

    /**
     * Like the other callbacks, it holds the fragment only through a WeakReference, so a pending
     * call does not keep a destroyed fragment alive; each result is dropped if the fragment is
     * gone.
     */
    private class UpdateNameCallback(parent: SettingsAccountFragment) : LoggingCallback<User>(parent.context, parent.getTAG(), false) {

        private val parentRef = WeakReference(parent)

        override
        fun onCallbackResponse(call: Call<User>, response: Response<User>) {
            val parent = parentRef.get()
            if (parent != null) {
                parent.dialogHelper?.dismissProgress()
                if (response.isSuccessful) {
                    parent.dialogHelper?.dismiss(EditTextDialogFragment.TAG)
                } else {
                    trackErrorResponse(parent, response)
                }
            }
        }

        /**
         * Turns the error body into a string resource, with error_unknown as the default. The
         * max-length error is formatted with the name field's label, and any other resource is
         * shown as is.
         */
        private fun trackErrorResponse(parent: SettingsAccountFragment, response: Response<User>) {
            val app = parent.app ?: return
            val dialogHelper = parent.dialogHelper ?: return
            val gson = app.getKoin().rootScope.get<Gson>()
            val errorResId = ErrorUtils.getErrorResId(gson, response, R.string.error_unknown)

            val errorMessage: String? = when (errorResId) {
                R.string.error_max_length -> {
                    val currentParent = parentRef.get()
                    currentParent?.getString(R.string.error_field_max_length, parent.getString(R.string.settings_account_name))
                }
                else -> parent.getString(errorResId)
            }
            // A null message, possible only when the weak reference clears mid-method, is shown as
            // an empty error.
            dialogHelper.setEditDialogError(errorMessage ?: "")
        }

        override
        fun onCallbackFailure(call: Call<User>, t: Throwable) {
            val parent = parentRef.get()
            if (parent != null) {
                parent.dialogHelper?.dismissProgress()
                // A network failure, as opposed to an error response, closes the progress and
                // shows the retry error while the edit dialog stays open.
                parent.dialogHelper?.showRetryError(true)
            }
        }
    }

    private class UpdateEmailCallback(parent: SettingsAccountFragment, private val user: User) : LoggingCallback<Email>(parent.context, parent.getTAG(), false) {

        private val parentRef = WeakReference(parent)

        override
        fun onCallbackResponse(call: Call<Email>, response: Response<Email>) {
            val parent = parentRef.get() ?: return
            parent.dialogHelper?.dismissProgress()

            if (response.isSuccessful) {
                parent.dialogHelper?.dismiss(EditTextDialogFragment.TAG)
                val email = response.body()
                val newEmail = email?.address


                // Delete all but the newly saved email.
                for (emailResource in user.emails.filter { it.address != newEmail }) {
                    // Each delete calls syncUser when it finishes, whatever the outcome, and
                    // syncUser also runs once right below. Two deletes therefore cause three
                    // refetches.
                    parent.app?.getKoin()?.rootScope?.get<MojioClient>()?.rest()?.deleteEmail(user.id, emailResource.address)?.enqueue(DeleteEmailCallback(parent))
                }

                parent.syncUser()
            } else {
                parent.trackEvent(Event.ACCOUNT_EMAIL_EDIT_EMAIL_ERROR_INVALID_EMAIL)
                val app = parent.app
                if (app != null) {
                    parent.dialogHelper?.setEditDialogError(ErrorUtils.getErrorResId(app.getKoin().rootScope.get<Gson>(), response, R.string.error_unknown))
                }
            }
        }

        override
        fun onCallbackFailure(call: Call<Email>, t: Throwable) {
            val parent = parentRef.get()
            if (parent != null) {
                parent.dialogHelper?.dismissProgress()
                parent.dialogHelper?.showRetryError(true)
            }
        }
    }

    /**
     * Refetches the user on success and on failure alike, so the screen reflects whatever the
     * server now holds.
     */
    private class DeleteEmailCallback(parent: SettingsAccountFragment) : LoggingCallback<MessageResponse>(parent.context, parent.getTAG(), false) {

        private val parentRef = WeakReference(parent)

        override
        fun onCallbackResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
            parentRef.get()?.syncUser()
        }

        override
        fun onCallbackFailure(call: Call<MessageResponse>, t: Throwable) {
            parentRef.get()?.syncUser()
        }
    }

    private class UpdatePhoneCallback(parent: SettingsAccountFragment) : LoggingCallback<PhoneNumber>(parent.context, parent.getTAG(), false) {

        private val parentRef = WeakReference(parent)

        override
        fun onCallbackResponse(call: Call<PhoneNumber>, response: Response<PhoneNumber>) {
            val parent = parentRef.get()
            if (parent != null) {
                parent.dialogHelper?.dismissProgress()
                val successful = response.isSuccessful
                if (successful) {
                    parent.dialogHelper?.dismiss(EditTextDialogFragment.TAG)
                    val number = response.body()
                    // Verification continues with the number as the server returned it, not as it
                    // was typed.
                    parent.onUnverifiedPhoneAdded(number?.phoneNumber!!)
                } else {
                    parent.trackEvent(Event.ACCOUNT_MOBILE_NUMBER_EDIT_MOBILE_NUMBER_ERROR_INVALID_NUMBER)
                    val app = parent.app
                    if (app != null) {
                        parent.dialogHelper?.setEditDialogError(ErrorUtils.getErrorResId(app.getKoin().rootScope.get<Gson>(), response, R.string.error_unknown))
                    }
                }
            }
        }

        override
        fun onCallbackFailure(call: Call<PhoneNumber>, t: Throwable) {
            val parent = parentRef.get()
            if (parent != null) {
                parent.dialogHelper?.dismissProgress()
                parent.dialogHelper?.showRetryError(true)
            }
        }
    }

    /**
     * When logout finishes, opens the splash screen with the back stack cleared and logs out of
     * Apptentive. It does nothing if the fragment or its context is gone.
     */
    private class LogoutCallback(parent: SettingsAccountFragment) : LogoutTask.Callback {

        private val parentRef = WeakReference(parent)

        override
        fun onLogout() {
            val parent = parentRef.get() ?: return
            val context = parent.context ?: return

            val intent = SplashActivityFeatureNavigator(context).newIntent()
            if (intent != null) parent.startActivity(IntentUtils.addClearBackstackFlags(intent))
            Apptentive.logout()

        }
    }

    override
    /**
     * Deletion is one of the phone-change steps; refetching on both outcomes keeps the shown
     * numbers in line with the server.
     */
    fun onApiDeletePhoneSuccess(devices: MessageResponse?) {
        syncUser()
    }

    override
    fun onApiDeletePhoneError(call: Call<MessageResponse>?, response: Response<MessageResponse>?) {
        syncUser()
    }

    //endregion

    override
    fun onLogout(user: User?) {
        trackEvent(Event.ACCOUNT_SIGNOUT_TAPPED)
        val context = context
        if (context != null) {
            val fm = fragmentManager
            if (fm != null) {
                // Only asks for confirmation here; the logout itself runs in onActivityResult
                // under REQUEST_CODE_LOGOUT.
                val builder = AlertDialogFragment.Builder(context)
                        .title(R.string.settings_account_dialog_title_logout)
                        .message(R.string.settings_account_dialog_message_logout)
                        .cancelable(true)
                        .positiveButton(R.string.settings_account_dialog_button_positive_logout)
                        .negativeButton(R.string.cancel)
                        .target(this, REQUEST_CODE_LOGOUT)
                builder.show(fm, TAG_DIALOG_LOGOUT)
            }
        }
    }

    //region Result

    override
    /**
     * Edit dialogs return their text under "RESULT_TEXT". A missing extra becomes "", which fails
     * the name and email checks. Only the name and email flows log a cancel event.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_EDIT_NAME -> if (resultCode == Activity.RESULT_OK) {
                trackEvent(Event.ACCOUNT_NAME_EDIT_NAME_SAVE_TAPPED)
                onNameUpdated(data?.getStringExtra("RESULT_TEXT") ?: "")
            } else {
                trackEvent(Event.ACCOUNT_NAME_EDIT_NAME_BACK_TAPPED)
            }
            REQUEST_CODE_EDIT_EMAIL -> if (resultCode == Activity.RESULT_OK) {
                trackEvent(Event.ACCOUNT_EMAIL_EDIT_EMAIL_SAVE_TAPPED)
                onEmailUpdated(data?.getStringExtra("RESULT_TEXT") ?: "")
            } else {
                trackEvent(Event.ACCOUNT_EMAIL_EDIT_EMAIL_BACK_TAPPED)
            }
            REQUEST_CODE_EDIT_PHONE -> if (resultCode == Activity.RESULT_OK) {
                onPhoneUpdated(data?.getStringExtra("RESULT_TEXT") ?: "")
            }
            // Runs after SMS verification succeeds. The presenter shows the new number, and every
            // other number on the cached user is then deleted, each delete refetching the user
            // when it completes.
            REQUEST_CODE_CHANGED_PHONE -> if (resultCode == Activity.RESULT_OK && data != null) {
                val phoneNumber = data.getStringExtra(KEY_NEW_PHONE_NUMBER)
                if (phoneNumber != null) {
                    presenter.updatePhoneNumber(phoneNumber)

                    // Remove other phones
                    syncUser()

                    user?.let {
                        val phones = it.phoneNumbers
                        if (phones != null) {
                            val otherPhones = ArrayList<PhoneNumber>()
                            for (number in phones) {
                                // This comparison is exact and case-sensitive, unlike the
                                // duplicate check in onPhoneUpdated.
                                if (number.phoneNumber != phoneNumber) {
                                    otherPhones.add(number)
                                }
                            }

                            for (otherPhone in otherPhones) {
                                getKoin().rootScope.get<MojioClient>().rest()?.deletePhone(userId, otherPhone.phoneNumber)?.enqueue(DataPersistingCallback.wrap(app, DeletePhoneNumberCallback(this, REQUEST_CODE_API_DELETE_PHONE, true)))
                            }
                        }
                    }
                }
            }
            REQUEST_CODE_LOGOUT -> if (resultCode == Activity.RESULT_OK) {
                // Logout clears the gas station preferences first, then shows a progress dialog
                // that cannot be cancelled, then asks the app to log out with LogoutCallback.
                val context = context ?: return

                clearGasStationFilterSettings()

                val fm = fragmentManager
                if (fm != null) {
                    val builder = ProgressDialogFragment.Builder(context)
                            .cancelable(false)
                            .message(R.string.settings_account_dialog_message_logging_out)
                    builder.show(fm, ProgressDialogFragment.TAG)

                    val app = app
                    app?.logout(LogoutCallback(this))
                }
            }
        }
    }

    private fun clearGasStationFilterSettings() {
        // Resets both gas station sort and filter preferences to 0.
        val preferences = Preference.getPrefs(context)
        preferences?.edit()?.putInt("GAS_STATION_SORT_PREF", 0)?.apply()
        preferences?.edit()?.putInt("GAS_STATION_FILTER_PREF", 0)?.apply()
    }

    override
    fun onMetricsClicked() {
        trackEvent(Event.ACCOUNT_MEASUREMENT_UNITS_TAPPED)
        val context = context
        if (context != null) {
            val fm = fragmentManager
            if (fm != null) {
                val unitKey = Preference.MEASUREMENT_UNIT.getValue(context)
                // If the stored key maps to no unit, fromKey yields null and no picker is shown.
                val unit = MeasurementUnit.fromKey(unitKey)

                if( unit !=null){
                    val fragment = UnitSelectorDialogFragment.newInstance(unit)
                    fragment.setListener(this)
                    fragment.show(fm, UnitSelectorDialogFragment.TAG)
                }
            }
        }
    }

    override
    fun onUnitSelected(unit: MeasurementUnit) {
        val context = context
        if (context != null) {
            // The unit is saved first, then a change is reported for each entity URI registered
            // with Cupboard, so content observers reload with the new unit.
            Preference.MEASUREMENT_UNIT.setValue(context, unit.key)

            // Broadcast change to other views
            val getKoin = getKoin()
            val cupboard = getKoin.rootScope.get<Cupboard>()
            val entities = cupboard.registeredEntities
            if (entities != null) {
                for (entity in entities) {
                    context.contentResolver.notifyChange(ContentUri.forEntity(entity), null)
                }
            }
        }

        // The presenter is updated even when there is no context and nothing was saved.
        presenter.setMeasurementUnit(unit)
    }

    override
    fun onDeleteAccountClicked() {
        settingsActivity.onDeleteAccountSelected()
    }

    //endregion

    companion object {

        private val TAG = SettingsAccountFragment::class.java.simpleName

        private val KEY_NEW_PHONE_NUMBER = "KEY_NEW_PHONE_NUMBER"

        /**
         * Request codes must stay distinct, because onActivityResult routes on them alone. Logout
         * uses 0, and 5 only labels phone delete calls.
         */
        private val REQUEST_CODE_EDIT_NAME = 1
        private val REQUEST_CODE_EDIT_EMAIL = 2
        private val REQUEST_CODE_EDIT_PHONE = 3
        private val REQUEST_CODE_CHANGED_PHONE = 4
        private val REQUEST_CODE_API_DELETE_PHONE = 5
        private val REQUEST_CODE_LOGOUT = 0

        private val TAG_DIALOG_LOGOUT = "TAG_DIALOG_LOGOUT"

        /**
         * Separate ids let the user loader and the asset loader run side by side under one
         * LoaderManager.
         */
        private val LOADER_ID_USER = 0
        private val LOADER_ID_ASSETS = 1

        private val ARG_MENU = "ARG_MENU"
        private val ARG_USER_ID = "ARG_USER_ID"

        /**
         * Builds the fragment with the user id and menu arguments that onCreate and onCreateView
         * read.
         */
        fun newInstance(userId: String, menu: Int): SettingsAccountFragment {
            val args = newArguments(userId, menu)
            val fragment = SettingsAccountFragment()
            fragment.arguments = args
            return fragment
        }

        fun newArguments(userId: String, menu: Int): Bundle {
            val args = Bundle()
            args.putString(ARG_USER_ID, userId)
            args.putInt(ARG_MENU, menu)
            return args
        }
    }
}
