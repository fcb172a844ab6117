package io.moj.mobile.android.motion.data.model.sos

import nl.qbusict.cupboard.annotation.Column

/**
 * A person told by text message when the user sends an SOS. The server gives the id.
 */
class SosContact {
    /** Row id of the app's local database; not part of the API. */
    var _id: Long? = null

    @field:Column("Id") var id: String? = null
    var name: String? = null
    var phoneNumber: String? = null
}
