package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document

/**
 * The rows a document screen can show. Each maps to one field of a Document (or, for VEHICLE and
 * DATE_ADDED, to what the screen knows about it); documentMenu picks the rows of a category.
 * Screens pass a type around as its ordinal (the date picker's request code), so the order of the
 * constants must stay as it is.
 */
enum class DocumentMenuItemType {
    PHOTO,
    CARRIER,
    POLICY_NUMBER,
    PHONE_NUMBER,
    EFFECTIVE_DATE,
    EXPIRATION_DATE,
    DOCUMENT_NAME,
    RECEIPT_TYPE,
    MERCHANT,
    TOTAL_COST,
    ISSUE_DATE,
    VEHICLE,
    DATE_ADDED,
    ID_NUMBER,
    FEE,
    NOTES;

    companion object
}
