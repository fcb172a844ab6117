/*
 * Edits one SOS contact's name and phone number and saves it through the SOS API. onCreate builds
 * a local SosContact from the fragment arguments. onCreateView creates the presenter and fills in
 * whatever values are present. When an id was passed, a loader fetches the stored contact and
 * copies it into the local contact. Edit dialogs return text through onActivityResult, which
 * validates it and then writes it to both the presenter and the local contact. syncData sends the
 * contact as an update or a create, and the outcome arrives through the SaveSosContactCallback
 * listener methods.
 */
package io.moj.mobile.android.motion.ui.settings.sos

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.SaveSosContactCallback
import io.moj.mobile.android.motion.data.loader.SosContactLoaderCallbacks
import io.moj.mobile.android.motion.data.model.ModelStateError
import io.moj.mobile.android.motion.data.model.sos.SosContact
import io.moj.mobile.android.motion.data.model.sos.SosErrorResponse
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment

import java.io.IOException

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

class SettingsEditSosFragment : SettingsFragment(), SosContactLoaderCallbacks.Listener,
    SettingsEditSosPresenter.OnSettingsChangedListener, SaveSosContactCallback.Listener, View.OnClickListener,
    DialogInterface.OnClickListener {

    /**
     * Assigned in onCreateView. Any lifecycle step before that point must not touch it.
     */
    private lateinit var presenter: SettingsEditSosPresenter
    /**
     * Working copy of the contact being edited. Every accepted edit writes here, and syncData
     * sends exactly this object.
     */
    private lateinit var sosContact: SosContact
    override val titleResId: Int
        get() = R.string.settings_sos_contact_title
    private val supportActivity: AppCompatActivity
        get() = activity as AppCompatActivity

    /**
     * Set when an edit dialog returns RESULT_OK or when the loader returns no contact. It is
     * cleared only after a successful save. While true, onBackPressed shows the unsaved-changes
     * alert instead of leaving.
     */
    private var settingChanged: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both factories set arguments, so the !! holds for them. Keys that the chosen factory did
        // not write come back as null. With the id-only factory, for example, name and phone start
        // out null.
        val name = arguments!!.getString(ARG_NAME_ID)
        val phone = arguments!!.getString(ARG_PHONE_ID)
        val contactId = arguments!!.getString(ARG_CONTACT_ID)

        sosContact = SosContact()
        sosContact.name = name
        sosContact.phoneNumber = phone

        // The id is assigned only when one was passed, so a contact built from name and phone
        // keeps a null id and is later created rather than updated.
        if (contactId != null) sosContact.id = contactId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_sos_edit, container, false)
        presenter = SettingsEditSosPresenter(view)
        presenter.setOnSettingsChangedListener(this)

        // Null or empty values are skipped, which leaves the presenter's fields at their layout
        // defaults.
        if (!TextUtils.isEmpty(sosContact.name)) {
            presenter.setContactName(sosContact.name)
        }

        if (!TextUtils.isEmpty(sosContact.phoneNumber)) {
            presenter.setContactPhone(sosContact.phoneNumber)
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The loader needs a context and a contact id. Without either, the fields keep the
        // argument values and nothing is fetched.
        val context = this.context

        if (context != null) {
            val sosContactId = sosContact.id

            if (sosContactId != null) {
                val args = SosContactLoaderCallbacks.newArguments(sosContactId)
                // Results come back through onSosContactLoaded.
                loaderManager.initLoader(LOADER_ID_SOS_CONTACT, args, SosContactLoaderCallbacks.newInstance(context, this))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // These codes are the targets set in showEditNameDialog and showEditPhoneDialog.
        when (requestCode) {
            REQUEST_EDIT_NAME_DONE -> if (resultCode == Activity.RESULT_OK) {
                // The flag is set before validation, so even an entry that is rejected below marks
                // the screen as changed.
                settingChanged = true
                var message: String? = data?.getStringExtra("RESULT_TEXT")
                // Characters up to ' ' (space and control characters) are stripped from both ends,
                // e.g. "  Ann\n" becomes "Ann".
                message = message?.trim { it <= ' ' }

                if (message.isNullOrEmpty()) {
                    // The error is shown in the still-open dialog, which autoDismiss(false) keeps
                    // on screen until the dismiss call below.
                    dialogHelper!!.setEditDialogError(R.string.sos_error_fields_blank)
                    return
                }

                presenter.setContactName(message)
                sosContact.name = message
                dialogHelper!!.dismiss(EditTextDialogFragment.TAG)
            }

            REQUEST_EDIT_PHONE_DONE -> if (resultCode == Activity.RESULT_OK) {
                settingChanged = true
                var message: String? = data?.getStringExtra("RESULT_TEXT")
                message = message?.trim { it <= ' ' }

                if (message.isNullOrEmpty()) {
                    dialogHelper!!.setEditDialogError(R.string.sos_error_fields_blank)
                    return
                }

                // The accepted length is 7 to 15 characters inclusive and counts every character.
                // For example, "555-1234" (8) passes and "555123" (6) is rejected.
                if (message.length < 7) {
                    dialogHelper!!.setEditDialogError(R.string.sign_up_error_short_phone)
                    return
                } else if (message.length > 15) {
                    dialogHelper!!.setEditDialogError(R.string.sign_up_error_long_phone)
                    return
                }

                presenter.setContactPhone(message)
                sosContact.phoneNumber = message
                dialogHelper!!.dismiss(EditTextDialogFragment.TAG)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Finds an edit dialog already shown under the shared tag, if any.
        val dialogFragment = dialogHelper!!.getDialog(EditTextDialogFragment.TAG) as? EditTextDialogFragment

        // Re-targets that dialog at this instance with its original request code, so its result
        // reaches onActivityResult here.
        dialogFragment?.setTargetFragment(this, dialogFragment.targetRequestCode)
    }

    override fun onSosContactLoaded(sosContact: SosContact?) {
        // A null result is handled in setSosContact.
        setSosContact(sosContact)
    }

    override fun onNameChanged(name: String?) {
        showEditNameDialog(name)
    }

    override fun onPhoneChanged() {
        showEditPhoneDialog()
    }

    override fun onSaveClicked() {
        syncData(REQUEST_CODE_API_SAVE)
    }

    override fun onBackPressed(): Boolean {
        // Returning true consumes the back press, and the alert decides whether to save, discard
        // or stay.
        return if (settingChanged) {
            showAlertDialog(ALERT_UNSAVED_CHANGES)
            true
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_save) {
            // Checks the name through the presenter, not the local contact. syncData checks the
            // local contact again.
            if (presenter.hasContactName())
                syncData(REQUEST_CODE_API_SAVE)
            else
                showAlertDialog(ALERT_MISSING_USER_NAME)
        }
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_SAVE -> {
                // Name and phone must both be non-empty, and the phone must be 7 to 15 characters.
                // Each failure shows an alert under the network-error title and sends nothing.
                if (!TextUtils.isEmpty(sosContact.name) && !TextUtils.isEmpty(sosContact.phoneNumber)) {
                    if (sosContact.phoneNumber!!.length >= 7) {

                        if (sosContact.phoneNumber!!.length > 15) {
                            val error = getString(R.string.sign_up_error_long_phone)
                            showAlertDialog(R.string.dialog_title_network_error, error)
                            return
                        }

                        // Nothing is sent when app is null, and no message is shown in that case.
                        val app = app

                        if (app != null) {
                            val call: Call<SosContact>?
                            val sosContactId = sosContact.id

                            // A known id selects an update of that contact. Otherwise call stays
                            // null and the elvis below creates a new contact.
                            call = if (sosContactId != null) {
                                getKoin().rootScope.get<MojioClient>().sosApi!!.updateSosContact(sosContactId, sosContact)
                            } else {
                                null
                            }

                            (call ?: getKoin().rootScope.get<MojioClient>().sosApi!!.saveSosContact(sosContact))
                                .enqueue(DataPersistingCallback.wrap(app, SaveSosContactCallback(this, requestCode, true)))
                        }

                    } else {
                        val error = getString(R.string.sign_up_error_short_phone)
                        showAlertDialog(R.string.dialog_title_network_error, error)
                    }
                } else {
                    val error = getString(R.string.sos_error_fields_blank)
                    showAlertDialog(R.string.dialog_title_network_error, error)
                }
            }

            else -> super.syncData(requestCode)
        }
    }

    override fun onApiSaveContactSuccess(contact: SosContact) {
        // The flag is cleared before exit, so leaving does not raise the unsaved-changes prompt.
        dialogHelper!!.dismissProgress()
        settingChanged = false
        exit()
    }

    override fun onApiSaveContactError(call: Call<SosContact>, response: Response<SosContact>?) {
        // Contact information entered does not meet API model state requirements
        if (response != null && response.code() == 400) {
            // A 400 body is parsed in two passes: first as MessageResponse, then as
            // SosErrorResponse. The resulting text is mapped by ModelStateError.fromError, and if
            // no mapping is found a generic network error is shown.
            val gson = Gson()
            try {
                val errorBody = response.errorBody()
                // The body is read once into jsonString so that both parse attempts use the same
                // text.
                var jsonString: String? = if (errorBody != null) errorBody.string() else null
                var errorString: String? = null

                try {
                    val messageResponse: MessageResponse? = gson.fromJson(jsonString, MessageResponse::class.java)

                    if (messageResponse?.message != null) {
                        errorString = messageResponse.message
                    } else {
                        // A response that parses but has no message is thrown on purpose, so it
                        // falls into the SosErrorResponse attempt below.
                        throw JsonSyntaxException("Could not parse response into a MessageResponse object")
                    }
                } catch (ignored: JsonSyntaxException) {
                    // A JsonSyntaxException thrown here is caught by the outer handler, which
                    // shows the generic network error.
                    val errorResponse: SosErrorResponse? = gson.fromJson(jsonString, SosErrorResponse::class.java)

                    if (errorResponse != null) {
                        errorString = errorResponse.error
                    }
                }

                // fromError can return null, which also leads to the generic error.
                val stateError = if (errorString != null) ModelStateError.fromError(errorString) else null

                if (stateError == null) {
                    dialogHelper!!.showNetworkError(true, 0)
                } else {
                    val error = getString(stateError.resId)
                    showAlertDialog(R.string.dialog_title_network_error, error)
                }

            } catch (e: IOException) {
                dialogHelper!!.showNetworkError(true, 0)
            } catch (e: JsonSyntaxException) {
                dialogHelper!!.showNetworkError(true, 0)
            }

            // Forbidden - invalid jurisdiction for the contact
        } else if (response != null && response.code() == 403) {
            // Only this branch dismisses progress before showing its dialog.
            dialogHelper!!.dismissProgress()
            val error = getString(R.string.sos_error_invalid_jurisdiction)
            dialogHelper!!.showErrorMessageDialog(R.string.dialog_title_network_error, error, true)
        } else {
            dialogHelper!!.showNetworkError(true, 0)
        }
    }

    fun exit() {
        // When the fragment is not resumed, nothing is popped and the screen stays in place.
        if (isResumed) {
            // Pops every back-stack entry down to and including the one named TAG.
            supportActivity.supportFragmentManager.popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    private fun setSosContact(sosContact: SosContact?) {
        // Name and phone are always copied from the loaded contact. The id is copied only when the
        // loaded contact has one.
        if (sosContact != null) {
            this.sosContact.name = sosContact.name
            this.sosContact.phoneNumber = sosContact.phoneNumber

            val sosContactId = sosContact.id

            if (sosContactId != null) {
                this.sosContact.id = sosContactId
            }

            presenter.setContactName(this.sosContact.name)
            presenter.setContactPhone(this.sosContact.phoneNumber)
        } else {
            // With no loaded contact, this builds a copy of the current name and phone without an
            // id. The call below recurses exactly once, because the copy is non-null. It rewrites
            // the same values, leaves the existing id untouched and refreshes the presenter.
            val clearedContact = SosContact()
            clearedContact.name = this.sosContact.name
            clearedContact.phoneNumber = this.sosContact.phoneNumber

            setSosContact(clearedContact)
            settingChanged = true
        }
    }

    private fun showEditNameDialog(name: String?) {
        val context = this.context

        // Without a name no dialog opens. When shown, the dialog is prefilled with the name.
        if (context != null && name != null) {
            val builder = EditTextDialogFragment.Builder(context)
                .title(R.string.settings_sos_contact_name)
                .text(name)
                .positiveButton(R.string.save)
                .negativeButton(R.string.cancel)
                .autoDismiss(false)
                .target(this, REQUEST_EDIT_NAME_DONE)

            builder.show(fragmentManager!!, EditTextDialogFragment.TAG)
        }
    }

    private fun showEditPhoneDialog() {
        val context = this.context

        if (context != null) {
            // The phone dialog always starts empty and uses the phone keyboard.
            val builder = EditTextDialogFragment.Builder(context)
                .title(R.string.settings_sos_contact_phone)
                .text("")
                .positiveButton(R.string.save)
                .negativeButton(R.string.cancel)
                .autoDismiss(false)
                .inputType(InputType.TYPE_CLASS_PHONE)
                .target(this, REQUEST_EDIT_PHONE_DONE)

            builder.show(fragmentManager!!, EditTextDialogFragment.TAG)
        }
    }

    /**
     * Callers pass only the two ALERT_ constants, since any other value leaves dialog null when it
     * reaches dialogHelper.
     */
    private fun showAlertDialog(type: Int) {
        val context = this.context

        if (context != null) {
            var dialog: AlertDialogFragment? = null

            when (type) {
                ALERT_UNSAVED_CHANGES -> {
                    // In the unsaved-changes alert, Save and Discard reach
                    // onClick(DialogInterface, Int), while Cancel falls through without an action.
                    dialog = AlertDialogFragment.Builder(context)
                        .title(R.string.settings_geofences_unsaved_changes_title)
                        .message(R.string.settings_sos_unsaved_changes_message)
                        .positiveButton(R.string.save)
                        .negativeButton(R.string.discard)
                        .neutralButton(R.string.cancel)
                        .target(this, ALERT_UNSAVED_CHANGES)
                        .build()

                    // Only this alert routes its button clicks to this fragment.
                    dialog!!.setOnClickListener(this)
                }

                ALERT_MISSING_USER_NAME -> {
                    dialog = AlertDialogFragment.Builder(context)
                        .title(R.string.settings_sos_missing_contact_name_title)
                        .message(R.string.settings_sos_missing_contact_name_message)
                        .positiveButton(R.string.ok)
                        .target(this, REQUEST_EDIT_NAME)
                        .build()
                }
            }

            dialogHelper!!.show(dialog!!)
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Positive (Save) repeats the same name check as the save button.
                if (presenter.hasContactName())
                    syncData(REQUEST_CODE_API_SAVE)
                else
                    showAlertDialog(ALERT_MISSING_USER_NAME)
            }

            // Negative (Discard) leaves without saving and keeps settingChanged as it is.
            DialogInterface.BUTTON_NEGATIVE -> exit()
        }
    }

    private fun showAlertDialog(titleResId: Int, message: String) {
        // Any progress indicator is dismissed first. This alert is shown directly through
        // fragmentManager, not through dialogHelper.
        dialogHelper!!.dismissProgress()
        val context = this.context!!
        val dialog = AlertDialogFragment.Builder(context)
            .title(titleResId).message(message)
            .positiveButton(R.string.ok)
            .build()
        dialog.show(fragmentManager!!, AlertDialogFragment::class.java.simpleName)
    }

    companion object {
        /**
         * Used as the back-stack name that exit pops to.
         */
        private val TAG: String = SettingsEditSosFragment::class.java.simpleName

        private const val LOADER_ID_SOS_CONTACT = 0
        private const val ARG_NAME_ID = "ARG_NAME_ID"
        private const val ARG_PHONE_ID = "ARG_PHONE_ID"
        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"
        /**
         * REQUEST_CODE_API_SAVE and REQUEST_EDIT_NAME share 0, but the first is read only by
         * syncData and the second is used only as a dialog target.
         */
        private const val REQUEST_CODE_API_SAVE = 0
        private const val REQUEST_EDIT_NAME = 0
        private const val REQUEST_EDIT_NAME_DONE = 1
        private const val REQUEST_EDIT_PHONE_DONE = 2
        private const val ALERT_UNSAVED_CHANGES = 3
        private const val ALERT_MISSING_USER_NAME = 4

        /**
         * This factory supplies name and phone without an id, so saving creates a new contact.
         */
        fun newInstance(name: String?, phone: String?): SettingsEditSosFragment {
            val fragment = SettingsEditSosFragment()
            fragment.arguments = newArguments(name, phone)
            return fragment
        }

        fun newArguments(name: String?, phone: String?): Bundle {
            val args = Bundle()
            args.putString(ARG_NAME_ID, name)
            args.putString(ARG_PHONE_ID, phone)
            return args
        }

        /**
         * This factory supplies only the id. The fields stay empty until the loader returns the
         * stored contact.
         */
        fun newInstance(contactId: String?): SettingsEditSosFragment {
            val fragment = SettingsEditSosFragment()
            fragment.arguments = newArguments(contactId)
            return fragment
        }

        fun newArguments(contactId: String?): Bundle {
            val args = Bundle()
            args.putString(ARG_CONTACT_ID, contactId)
            return args
        }
    }
}
