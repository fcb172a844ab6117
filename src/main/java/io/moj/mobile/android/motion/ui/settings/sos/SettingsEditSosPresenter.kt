/*
 * Binds the SOS contact edit screen. The constructor sets the header and row titles, keeps the
 * name and phone subtitle TextViews, and sends taps on the name row, phone row and save button to
 * one OnSettingsChangedListener. The host pushes values in through setContactName and
 * setContactPhone. Each shows the value, or the matching prompt string when the value is null or
 * empty. Only the name is kept, and it is used by hasContactName and the name-row callback.
 */
package io.moj.mobile.android.motion.ui.settings.sos

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import io.moj.mobile.android.motion.R

class SettingsEditSosPresenter(root: View) : View.OnClickListener {

    /**
     * Must be set through setOnSettingsChangedListener before any tap, because onClick uses !! and
     * throws a NullPointerException while this is still null.
     */
    private var listener: OnSettingsChangedListener? = null

    private val contactNameView: TextView
    private val contactPhoneView: TextView
    /**
     * Holds the last value passed to setContactName. It is null until then, so hasContactName
     * starts out false.
     */
    private var contactNameStr: String? = null

    init {

        // contact header
        val contactHeaderContainer = root.findViewById<View>(R.id.container_header_contact_details)
        val contactHeaderTextView = contactHeaderContainer.findViewById<TextView>(R.id.txt_title)
        contactHeaderTextView.setText(R.string.settings_sos_contact_information)

        // contact name
        val contactNameContainer = root.findViewById<View>(R.id.container_contact_name)
        // initText returns the row's subtitle view. It starts out showing the enter-name prompt,
        // and setContactName later rewrites it.
        contactNameView = initText(contactNameContainer, R.string.settings_sos_contact_name, R.string.settings_sos_enter_contact_name)
        contactNameContainer.setOnClickListener(this)

        // contact phone
        val contactPhoneContainer = root.findViewById<View>(R.id.container_contact_phone)
        contactPhoneView = initText(contactPhoneContainer, R.string.settings_sos_contact_phone, R.string.settings_sos_enter_contact_phone)
        contactPhoneContainer.setOnClickListener(this)

        // save button
        val saveButton = root.findViewById<View>(R.id.btn_save_contact)
        saveButton.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Hands back the stored name, which may be null. The phone callback gets no value
            // because the phone is never stored here.
            R.id.container_contact_name -> listener!!.onNameChanged(contactNameStr)
            R.id.container_contact_phone -> listener!!.onPhoneChanged()
            R.id.btn_save_contact -> listener!!.onSaveClicked()
        }
    }

    internal fun setContactName(name: String?) {
        contactNameStr = name
        // TextUtils.isEmpty treats null and "" alike, so either one puts the prompt back instead
        // of showing blank text.
        if (TextUtils.isEmpty(contactNameStr)) { // no name
            contactNameView.setText(R.string.settings_sos_enter_contact_name)
        } else {
            contactNameView.text = contactNameStr
        }
    }

    internal fun setContactPhone(phone: String?) {
        if (TextUtils.isEmpty(phone)) { // no phone
            contactPhoneView.setText(R.string.settings_sos_enter_contact_phone)
        } else {
            contactPhoneView.text = phone
        }
    }

    internal fun hasContactName(): Boolean {
        return !TextUtils.isEmpty(contactNameStr)
    }

    fun setOnSettingsChangedListener(listener: OnSettingsChangedListener) {
        this.listener = listener
    }

    private fun initText(container: View, titleResId: Int, subTitleResId: Int): TextView {
        // Title
        val titleTextView = container.findViewById<TextView>(R.id.txt_title)
        titleTextView.setText(titleResId)

        // Sub title
        val subTitleTextView = container.findViewById<TextView>(R.id.txt_subtitle)
        // A resource id of 0 hides the subtitle. Both callers in this class pass real prompt ids,
        // so here it is always shown.
        if (subTitleResId != 0) {
            subTitleTextView.setText(subTitleResId)
            subTitleTextView.visibility = View.VISIBLE
        } else {
            subTitleTextView.visibility = View.GONE
        }

        return subTitleTextView
    }

    interface OnSettingsChangedListener {
        fun onNameChanged(name: String?)
        fun onPhoneChanged()
        fun onSaveClicked()
    }
}
