package io.moj.mobile.android.motion.ui.sos

/**
 * A host of the SOS contact screens: it opens the contact editor, for a new contact (with the name
 * and number picked, possibly empty) or for a stored one (by its id).
 */
interface SosNavigation {
    fun onSosContactSelected(name: String, phone: String)
    fun onSosContactSelected(contactId: String)
}
