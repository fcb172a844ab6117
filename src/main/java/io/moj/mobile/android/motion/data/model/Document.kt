package io.moj.mobile.android.motion.data.model

import nl.qbusict.cupboard.annotation.Column
import java.util.Date

/**
 * A glovebox document: a photo and what it shows. [type] is a [DocumentType.serverKey]; the part
 * that matches it (insurance, registration or receipt) holds the details. The server gives id and
 * createdOn.
 */
data class Document(
    /** Kept in the "Id" column, on which the app's database matches rows it writes again. */
    @field:Column("Id") var id: String? = null,
    var type: String? = null,
    var name: String? = null,
    var merchant: String? = null,
    var notes: String? = null,
    var imageUri: String? = null,
    var assetIds: List<String?>? = null,
    var createdOn: Date? = null,
    var vehicleInsurance: VehicleInsurance? = null,
    var vehicleRegistration: VehicleRegistration? = null,
    var receipt: Receipt? = null
) {
    /** Row id of the app's local database; not part of the API. */
    var _id: Long? = null
}
