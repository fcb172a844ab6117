/*
 * Maps each document menu item to the string and drawable resource ids used for its label, icon
 * and empty-value placeholder in edit mode and in display mode, and says whether it can be edited.
 * The display mappings override only a few types and otherwise fall back to the edit mappings, so
 * the edit functions act as the base table. A value of 0 marks a photo item, which has no label,
 * icon or placeholder.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.getIconRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.*
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentMenuItem
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentPhotoMenuItem

/**
 * The when has no else branch, so every DocumentMenuItemType must be mapped here; PHOTO maps to 0
 * because photo rows have no title.
 */
@get:StringRes
val DocumentMenuItem.editTitleRes
    get() = when (type) {
        PHOTO -> 0
        CARRIER -> R.string.glovebox_carrier

        POLICY_NUMBER -> R.string.glovebox_policy_number
        PHONE_NUMBER -> R.string.glovebox_phone_number
        EFFECTIVE_DATE -> R.string.glovebox_effective
        EXPIRATION_DATE -> R.string.glovebox_expiration

        DOCUMENT_NAME -> R.string.glovebox_document_name

        RECEIPT_TYPE -> R.string.glovebox_document_type
        MERCHANT -> R.string.glovebox_merchant
        TOTAL_COST -> R.string.glovebox_total_cost
        ISSUE_DATE -> R.string.glovebox_date

        VEHICLE -> R.string.glovebox_vehicle

        DATE_ADDED -> R.string.glovebox_date_added
        ID_NUMBER -> R.string.glovebox_id_number
        FEE -> R.string.glovebox_fee
        NOTES -> R.string.glovebox_notes
    }

/**
 * Four types get a different label when shown read-only; every other type, including PHOTO with
 * its 0, reuses editTitleRes.
 */
@get:StringRes
val DocumentMenuItem.displayTitleRes
    get() = when (type) {
        TOTAL_COST -> R.string.glovebox_cost
        POLICY_NUMBER -> R.string.glovebox_policy_number_sharp
        PHONE_NUMBER -> R.string.glovebox_contact
        ID_NUMBER -> R.string.glovebox_id_number_sharp
        else -> editTitleRes
    }

/**
 * DOCUMENT_NAME takes its icon from the document's category, so the name row matches the category.
 * Several types share one drawable, such as all five date-like types sharing the date-range icon.
 */
@DrawableRes
fun DocumentMenuItem.editIconRes(category: DocumentCategory) = when (type) {
    PHOTO -> 0
    CARRIER -> R.drawable.ic_glovebox_document_insurance

    POLICY_NUMBER, ID_NUMBER -> R.drawable.ic_glovebox_license_plate_number
    PHONE_NUMBER -> R.drawable.ic_phone_black_24dp
    EFFECTIVE_DATE, EXPIRATION_DATE -> R.drawable.ic_date_range_black_24dp

    DOCUMENT_NAME -> category.getIconRes()

    RECEIPT_TYPE -> R.drawable.ic_glovebox_receipt_type
    MERCHANT -> R.drawable.ic_glovebox_receipt_merchant
    TOTAL_COST, FEE -> R.drawable.ic_glovebox_receipt_total
    ISSUE_DATE, DATE_ADDED -> R.drawable.ic_date_range_black_24dp

    VEHICLE -> R.drawable.ic_glovebox_document_vehicle_registration

    NOTES -> R.drawable.ic_glovebox_receipt_notes
}

/**
 * CARRIER maps to the same drawable that editIconRes gives it, so every type ends up with its edit
 * icon.
 */
@DrawableRes
fun DocumentMenuItem.displayIconRes(category: DocumentCategory) = when (type) {
    CARRIER -> R.drawable.ic_glovebox_document_insurance
    else -> editIconRes(category)
}

/**
 * Decided by the item's class, not by its type: a DocumentPhotoMenuItem gets 0, and every other
 * item gets the same no-data string in both modes.
 */
@get:StringRes
val DocumentMenuItem.editPlaceholder
    get() = if (this is DocumentPhotoMenuItem) 0 else R.string.glovebox_no_data

@get:StringRes
val DocumentMenuItem.displayPlaceholder
    get() = if (this is DocumentPhotoMenuItem) 0 else R.string.glovebox_no_data

/**
 * Receipt type, date added and vehicle rows are read-only; all other types can be edited.
 */
fun DocumentMenuItem.isEditable(): Boolean =
    when (type) {
        RECEIPT_TYPE, DocumentMenuItemType.DATE_ADDED, VEHICLE -> false
        else -> true
    }
