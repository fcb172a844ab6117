package io.moj.mobile.android.motion.data.model

/**
 * The kinds of glovebox documents the server keeps.
 *
 * @param serverKey the document's type as the server names it
 */
enum class DocumentType(val serverKey: String) {
    VEHICLE_INSURANCE("VehicleInsurance"),
    VEHICLE_REGISTRATION("VehicleRegistration"),
    RECEIPT("Receipt"),
    UNKNOWN("Unknown")
}
