package io.moj.mobile.android.motion.data.model.sos

/**
 * A person told by text message when the user sends an SOS. The server gives the id.
 */
class SosContact {
    /** Row id of the app's local database; not part of the API. */
    var _id: Long? = null

    var id: String? = null
    var name: String? = null
    var phoneNumber: String? = null
}
