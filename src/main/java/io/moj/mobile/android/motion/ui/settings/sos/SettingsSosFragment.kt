/*
 * Shows an editor for the SOS message and the list of emergency contacts. The list is filled by a
 * loader, and each resume asks the server for the contacts through a callback that persists them.
 * The message is fetched from user storage until one load succeeds. Its JSON is kept as a
 * baseline, and saveMessage, run on the keyboard's Done and on pause, writes the message back only
 * when its JSON differs. Add opens the phone's contact picker. A picked contact and a tapped
 * contact both go to the host through SosNavigation.
 */
package io.moj.mobile.android.motion.ui.settings.sos

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.moj.java.sdk.Resource
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.EmptyCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.callback.SosContactsDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.SosContactsLoaderCallbacks
import io.moj.mobile.android.motion.data.model.sos.SosContact
import io.moj.mobile.android.motion.data.model.sos.SosMessage
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.sos.SosNavigation
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration
import io.moj.mobile.module.utility.android.extension.getTAG
import java.lang.ref.WeakReference
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

/**
 * The SOS settings: the message texted with the vehicle's location, and the emergency contacts it
 * goes to. The contacts come from the server and are kept in the database; a contact is added from
 * the phone's contacts (or typed in when the phone has no contacts app) and edited by the host
 * ([SosNavigation]). The message is kept in the user's storage and saved when the screen is left.
 */
class SettingsSosFragment : SettingsFragment(), SosContactsLoaderCallbacks.Listener, View.OnClickListener {

    override val titleResId: Int
        get() = R.string.settings_sos_title

    private lateinit var messagePresenter: SettingsSosMessagePresenter
    private lateinit var emptyTextView: TextView
    private val adapter = ContactsAdapter()

    /**
     * This is null when the host isn't a SosNavigation, and then every navigation call here does
     * nothing.
     */
    private val navigation: SosNavigation?
        get() = activity as? SosNavigation

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_sos, container, false)

        messagePresenter = SettingsSosMessagePresenter(
            view.findViewById<EditText>(R.id.edit_sos_message),
            view.findViewById(R.id.txt_sos_message_length)
        )
        // Returning false lets the editor go on with its own handling of the action after the
        // save.
        messagePresenter.setEditTextOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                messagePresenter.closeKeyboard()
                saveMessage()
            }
            false
        })

        emptyTextView = view.findViewById(R.id.txt_empty)
        view.findViewById<RecyclerView>(R.id.recycler).also {
            it.layoutManager = LinearLayoutManager(context)
            it.addItemDecoration(DividerItemDecoration(requireContext()))
            it.adapter = adapter
        }
        view.findViewById<View>(R.id.btn_add_contact).setOnClickListener(this)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loaded contacts come back to onSosContactsLoaded, because this fragment is the loader
        // callbacks' listener.
        loaderManager.initLoader(LOADER_ID_SOS_CONTACTS, Bundle.EMPTY, SosContactsLoaderCallbacks.newInstance(requireContext(), this))
    }

    override fun onResume() {
        super.onResume()
        // Contacts may have been added or changed on the editor: fetched again each time.
        syncData(REQUEST_CODE_API_GET_CONTACTS)
        // The message is requested only until one has loaded, so edits made on this screen are
        // never replaced by a later fetch.
        if (!messageLoaded) syncData(REQUEST_CODE_API_GET_MESSAGE)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen for any reason saves the message, including going to the contact
        // picker or to the editor.
        saveMessage()
    }

    /**
     * Stays false when the fetch fails with any status other than 404, or fails on the network. In
     * that state saveMessage sends nothing and the next resume asks again.
     */
    private var messageLoaded = false

    override fun syncData(requestCode: Int) {
        val context = context ?: return
        when (requestCode) {
            REQUEST_CODE_API_GET_CONTACTS -> {
                // The fragment itself isn't passed. The answer is handled by
                // SosContactsDataPersistingCallback, and the screen shows contacts only through
                // the loader.
                getKoin().get<MojioClient>().sosApi?.getSosContacts()
                    ?.enqueue(SosContactsDataPersistingCallback(getApp(), EmptyCallback(context, getTAG(), "GetSosContacts")))
            }
            REQUEST_CODE_API_GET_MESSAGE -> {
                // Without a signed-in user id there is no fetch, and messageLoaded stays false.
                val userId = Preference.PRIMARY_USER.getValue(context) ?: return
                getKoin().get<MojioClient>().storage()
                    ?.getStorageValue(Resource.USER.path, userId, STORAGE_SOS_MESSAGE)
                    ?.enqueue(GetMessageCallback(this))
            }
            else -> super.syncData(requestCode)
        }
    }

    /** Stores the message when the user changed it; nothing is sent before it was loaded. */
    private fun saveMessage() {
        val context = context ?: return
        if (!messageLoaded) return
        val message = messagePresenter.updatedMessageData ?: return
        val json = getKoin().get<Gson>().toJson(message)
        // Unchanged JSON sends nothing. An untouched loaded message matches the baseline, and
        // after one save, pausing again with no edits makes no request.
        if (json == savedMessageJson) return
        savedMessageJson = json
        val userId = Preference.PRIMARY_USER.getValue(context) ?: return
        getKoin().get<MojioClient>().storage()
            ?.updateStorage(Resource.USER.path, userId, STORAGE_SOS_MESSAGE, json)
            ?.enqueue(EmptyCallback(context, getTAG(), "UpdateSosMessage"))
    }

    private var savedMessageJson: String? = null

    private fun onMessageLoaded(json: String?) {
        val gson = getKoin().get<Gson>()
        // A null body (the 404 case) and malformed JSON both fall back to a new SosMessage.
        val message = try {
            json?.let { gson.fromJson(it, SosMessage::class.java) }
        } catch (e: JsonSyntaxException) {
            null
        } ?: SosMessage()
        // A stored message that lacks a defaultMessage is given the app's default text.
        if (message.defaultMessage == null) {
            message.defaultMessage = getString(R.string.settings_sos_message_default)
        }
        messageLoaded = true
        // The baseline is what the loaded message saves as when left unchanged, worked out on a copy:
        // updatedMessageData changes the message it holds.
        messagePresenter.setMessageData(gson.fromJson(gson.toJson(message), SosMessage::class.java))
        savedMessageJson = gson.toJson(messagePresenter.updatedMessageData)
        messagePresenter.setMessageData(message)
    }

    override fun onSosContactsLoaded(sosContacts: List<SosContact>) {
        adapter.contacts = sosContacts
        emptyTextView.visibility = if (sosContacts.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_add_contact) {
            // This picks a phone entry, not a whole contact, so the result Uri points at a single
            // number.
            val pick = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            val context = context ?: return
            // resolveActivity returns null when no app handles picking phone numbers. Starting the
            // picker then would throw ActivityNotFoundException.
            if (pick.resolveActivity(context.packageManager) != null) {
                startActivityForResult(pick, REQUEST_CODE_PICK_CONTACT)
            } else {
                // No contacts app: the contact is typed in on the editor.
                navigation?.onSosContactSelected("", "")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_PICK_CONTACT || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        var name = ""
        var phone = ""
        // Indices 0 and 1 follow the projection order: name, then number. A null or empty cursor
        // leaves both as empty strings, and the editor still opens.
        context?.contentResolver?.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0) ?: ""
                phone = cursor.getString(1) ?: ""
            }
        }
        navigation?.onSosContactSelected(name, phone)
    }

    private fun onContactClicked(contact: SosContact) {
        // A contact without an id is ignored. The id overload opens an existing contact, while the
        // name and phone overload starts a new one.
        contact.id?.let { navigation?.onSosContactSelected(it) }
    }

    private class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.txt_title)
        val subtitleTextView: TextView = itemView.findViewById(R.id.txt_subtitle)
    }

    private inner class ContactsAdapter : RecyclerView.Adapter<ContactViewHolder>() {

        var contacts: List<SosContact> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder =
            ContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_setting, parent, false))

        override fun getItemCount(): Int = contacts.size

        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
            val contact = contacts[position]
            holder.titleTextView.text = contact.name
            holder.subtitleTextView.text = contact.phoneNumber
            holder.subtitleTextView.visibility = View.VISIBLE
            // The listener is set on every bind so that it captures this row's contact, replacing
            // the one from the view's previous use.
            holder.itemView.setOnClickListener { onContactClicked(contact) }
        }
    }

    /** A 404 means the user has no message of their own yet. */
    private class GetMessageCallback(parent: SettingsSosFragment) : LoggingCallback<String>(parent.context, parent.getTAG()) {

        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<String>, response: Response<String>) {
            val parent = parentRef.get() ?: return
            if (!parent.isAdded) return
            // A 404 is treated like success with no body. Any other error shows a retry and leaves
            // messageLoaded false.
            if (!response.isSuccessful && response.code() != 404) {
                parent.dialogHelper?.showRetryError(false, REQUEST_CODE_API_GET_MESSAGE)
                return
            }
            parent.onMessageLoaded(if (response.isSuccessful) response.body() else null)
        }

        override fun onCallbackFailure(call: Call<String>, t: Throwable) {
            parentRef.get()?.dialogHelper?.showNetworkError(false, REQUEST_CODE_API_GET_MESSAGE)
        }
    }

    companion object {
        /** The user storage key of the SOS message (an SosMessage as JSON). */
        const val STORAGE_SOS_MESSAGE = "Motion.Sos.Message"

        private const val LOADER_ID_SOS_CONTACTS = 0
        /**
         * Loader ids and request codes are separate sets, so 0 is used in both.
         */
        private const val REQUEST_CODE_API_GET_CONTACTS = 0
        private const val REQUEST_CODE_API_GET_MESSAGE = 1
        private const val REQUEST_CODE_PICK_CONTACT = 2

        /**
         * The bundle is empty; nothing is read from it.
         */
        fun newArguments(): Bundle = Bundle()

        fun newInstance(): SettingsSosFragment = SettingsSosFragment().apply {
            arguments = newArguments()
        }
    }
}
