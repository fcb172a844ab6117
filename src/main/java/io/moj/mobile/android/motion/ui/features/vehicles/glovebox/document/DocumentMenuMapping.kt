package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document

import android.content.Context
import android.net.Uri
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.data.model.DocumentType
import io.moj.mobile.android.motion.data.model.Receipt
import io.moj.mobile.android.motion.data.model.VehicleInsurance
import io.moj.mobile.android.motion.data.model.VehicleRegistration
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.titleRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentCurrencyMenuItem
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentDateMenuItem
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentMenuItem
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentPhotoMenuItem
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentTextMenuItem
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentTextResMenuItem
import java.util.Date

/**
 * Picks the item class by type and reads the matching field through null-safe calls. A null
 * document therefore yields items with null text, except VEHICLE and ID_NUMBER, which fall back to
 * an empty string, and date items, which fall back to now.
 */
fun DocumentMenuItemType.toPresentation(
    category: DocumentCategory,
    document: Document? = null,
    vehicleName: String?
): DocumentMenuItem =
    when (this) {
        DocumentMenuItemType.PHOTO -> DocumentPhotoMenuItem(imageUri = document?.imageUri?.let(Uri::parse))
        DocumentMenuItemType.CARRIER -> DocumentTextMenuItem(this, document?.vehicleInsurance?.carrier)
        DocumentMenuItemType.POLICY_NUMBER -> DocumentTextMenuItem(this, document?.vehicleInsurance?.policyNumber)
        DocumentMenuItemType.PHONE_NUMBER -> DocumentTextMenuItem(this, document?.vehicleInsurance?.contact)
        DocumentMenuItemType.EFFECTIVE_DATE -> DocumentDateMenuItem(this, document?.vehicleInsurance?.effectiveDate.orNow())

        // The same menu type reads a different section per category: the insurance or the
        // registration expiration. Any other category shows today's date whatever the document
        // holds.
        DocumentMenuItemType.EXPIRATION_DATE ->
            when (category) {
                DocumentCategory.INSURANCE ->
                    DocumentDateMenuItem(this, document?.vehicleInsurance?.expirationDate.orNow())

                DocumentCategory.VEHICLE_REGISTRATION ->
                    DocumentDateMenuItem(this, document?.vehicleRegistration?.expirationDate.orNow())

                else ->
                    DocumentDateMenuItem(this, Date())
            }

        DocumentMenuItemType.DOCUMENT_NAME -> DocumentTextMenuItem(this, document?.name)
        // Shows the category's title resource rather than any document field.
        DocumentMenuItemType.RECEIPT_TYPE -> DocumentTextResMenuItem(this, category.titleRes)
        DocumentMenuItemType.MERCHANT -> DocumentTextMenuItem(this, document?.merchant)

        // Cost is passed as the Float's string, e.g. 12.5f becomes "12.5", with "$" as an extra
        // argument for the price format. A missing receipt or cost gives null.
        DocumentMenuItemType.TOTAL_COST ->
            DocumentCurrencyMenuItem(this, document?.receipt?.cost?.toString(), R.string.glovebox_price_format, additionalArgs = arrayOf("$"))

        DocumentMenuItemType.ISSUE_DATE ->
            DocumentDateMenuItem(this, document?.receipt?.issueDate.orNow())

        DocumentMenuItemType.VEHICLE -> DocumentTextMenuItem(this, vehicleName.orEmpty())
        DocumentMenuItemType.DATE_ADDED -> DocumentDateMenuItem(this, document?.createdOn.orNow())
        DocumentMenuItemType.ID_NUMBER -> DocumentTextMenuItem(this, document?.vehicleRegistration?.licensePlate.orEmpty())

        // Same currency formatting as TOTAL_COST, but reads the registration fee.
        DocumentMenuItemType.FEE ->
            DocumentCurrencyMenuItem(this, document?.vehicleRegistration?.registrationFee?.toString(), R.string.glovebox_price_format, additionalArgs = arrayOf("$"))

        DocumentMenuItemType.NOTES -> DocumentTextMenuItem(this, document?.notes)
    }

/**
 * Visits the items in list order and writes each into the field its type names, so a later item of
 * the same type overwrites an earlier one. Types with no case here, such as VEHICLE, are ignored.
 */
fun List<DocumentMenuItem>.toDocument(
    category: DocumentCategory,
    context: Context
): Document {
    var document = Document().apply {
        type = category.toServerType().serverKey
    }
    // This runs for every item. The safe call attaches a fresh sub-receipt only when receipt is
    // already non-null at that moment. It therefore takes effect only on iterations after
    // TOTAL_COST or ISSUE_DATE has created the receipt, and each later pass replaces it with a new
    // empty instance.
    forEach { menuItem ->
        when (category) {
            DocumentCategory.MAINTENANCE -> {
                document.receipt?.maintenanceReceipt = Receipt.Maintenance()
            }

            DocumentCategory.GAS -> {
                document.receipt?.fuelReceipt = Receipt.Fuel()
            }

            DocumentCategory.PARKING -> {
                document.receipt?.parkingReceipt = Receipt.Parking()
            }
            else -> {}
        }
        // Each getter used below casts to one concrete item class, so an item of any other class
        // for that type throws ClassCastException.
        when (menuItem.type) {
            DocumentMenuItemType.PHOTO -> {
                document.imageUri = menuItem.getImageUri()?.toString()
            }

            DocumentMenuItemType.CARRIER -> {
                // Updates the existing section if there is one, otherwise creates it with just
                // this field. Insurance fields thus accumulate in one object whatever order their
                // items arrive in.
                if (document.vehicleInsurance != null) {
                    document.vehicleInsurance?.carrier = menuItem.getText()
                } else {
                    document.vehicleInsurance = VehicleInsurance(
                        carrier = menuItem.getText()
                    )
                }
            }

            DocumentMenuItemType.POLICY_NUMBER -> {
                if (document.vehicleInsurance != null) {
                    document.vehicleInsurance?.policyNumber = menuItem.getText()
                } else {
                    document.vehicleInsurance = VehicleInsurance(
                        policyNumber = menuItem.getText()
                    )
                }
            }

            DocumentMenuItemType.PHONE_NUMBER -> {
                if (document.vehicleInsurance != null) {
                    document.vehicleInsurance?.contact = menuItem.getText()
                } else {
                    document.vehicleInsurance = VehicleInsurance(
                        contact = menuItem.getText()
                    )
                }
            }

            DocumentMenuItemType.EFFECTIVE_DATE -> {
                if (document.vehicleInsurance != null) {
                    document.vehicleInsurance?.effectiveDate = menuItem.getDate()
                } else {
                    document.vehicleInsurance = VehicleInsurance(
                        effectiveDate = menuItem.getDate()
                    )
                }
            }

            // Only the insurance and registration categories store an expiration; for any other
            // category the date is dropped.
            DocumentMenuItemType.EXPIRATION_DATE -> {
                when (category) {
                    DocumentCategory.INSURANCE -> {
                        if (document.vehicleInsurance != null) {
                            document.vehicleInsurance?.expirationDate = menuItem.getDate()
                        } else {
                            document.vehicleInsurance = VehicleInsurance(
                                expirationDate = menuItem.getDate()
                            )
                        }
                    }
                    DocumentCategory.VEHICLE_REGISTRATION -> {
                        if (document.vehicleRegistration != null) {
                            document.vehicleRegistration?.expirationDate = menuItem.getDate()
                        } else {
                            document.vehicleRegistration = VehicleRegistration(
                                expirationDate = menuItem.getDate()
                            )
                        }
                    }
                    else -> {}
                }
            }

            DocumentMenuItemType.DOCUMENT_NAME -> {
                document.name = menuItem.getText()
            }

            DocumentMenuItemType.MERCHANT -> {
                document.merchant = menuItem.getText()
            }

            // Text that doesn't parse, such as "12,50" or "abc", becomes a null cost through
            // toFloatOrNull, while "12.50" becomes 12.5f.
            DocumentMenuItemType.TOTAL_COST -> {
                if (document.receipt != null) {
                    document.receipt?.cost = menuItem.getText()?.toFloatOrNull()
                } else {
                    document.receipt = Receipt(
                        cost = menuItem.getText()?.toFloatOrNull()
                    )
                }
            }

            DocumentMenuItemType.ISSUE_DATE -> {
                if (document.receipt != null) {
                    document.receipt?.issueDate = menuItem.getDate()
                } else {
                    document.receipt = Receipt(
                        issueDate = menuItem.getDate()
                    )
                }
            }

            // Same lazy creation as the other sections. A fee that doesn't parse is stored as null
            // rather than rejected.
            DocumentMenuItemType.FEE -> {
                if (document.vehicleRegistration != null) {
                    document.vehicleRegistration?.registrationFee = menuItem.getText()?.toFloatOrNull()
                } else {
                    document.vehicleRegistration = VehicleRegistration(
                        registrationFee = menuItem.getText()?.toFloatOrNull()
                    )
                }
            }

            DocumentMenuItemType.NOTES -> {
                document.notes = menuItem.getText()
            }

            // For registration the name comes from a string resource instead of the item.
            // Whichever of this and DOCUMENT_NAME comes later in the list sets the final name.
            DocumentMenuItemType.RECEIPT_TYPE -> {
                when (category) {
                    DocumentCategory.VEHICLE_REGISTRATION ->
                        document.name = context.getString(R.string.glovebox_vehicle_registration_document_name)
                    else -> {}
                }
            }

            DocumentMenuItemType.ID_NUMBER -> {
                if (document.vehicleRegistration != null) {
                    document.vehicleRegistration?.licensePlate = menuItem.getText()
                } else {
                    document.vehicleRegistration = VehicleRegistration(
                        licensePlate = menuItem.getText()
                    )
                }
            }

            else -> {
            }
        }
    }
    return document
}

private fun DocumentMenuItem.getImageUri(): Uri? = (this as DocumentPhotoMenuItem).imageUri
private fun DocumentMenuItem.getDate(): Date? = (this as DocumentDateMenuItem).date
private fun DocumentMenuItem.getText(): String? = (this as DocumentTextMenuItem).text

/**
 * A receipt takes priority over insurance and registration. Within receipts the checks run fuel,
 * then parking, then maintenance, so a document holding both a fuel and a parking receipt reads as
 * GAS.
 */
fun Document.category(parent: DocumentCategory? = null): DocumentCategory {
    val category = when {
        receipt != null -> {
            when {
                receipt?.fuelReceipt != null -> DocumentCategory.GAS
                receipt?.parkingReceipt != null -> DocumentCategory.PARKING
                receipt?.maintenanceReceipt != null -> DocumentCategory.MAINTENANCE
                else -> DocumentCategory.OTHER_RECEIPT
            }
        }

        vehicleInsurance != null -> DocumentCategory.INSURANCE
        vehicleRegistration != null -> DocumentCategory.VEHICLE_REGISTRATION
        else -> DocumentCategory.OTHER_DOCUMENT
    }
    // When a parent is given and the derived category does not sit under it, the parent itself is
    // returned. For example, a fuel receipt checked against any parent other than GAS's own parent
    // yields that given parent.
    return if (parent != null && category.parent != parent) parent else category
}

/**
 * All receipt subcategories collapse to RECEIPT, so the subtype survives only through which
 * sub-receipt object is set, which is what category reads back.
 */
fun DocumentCategory.toServerType(): DocumentType =
    when (this) {
        DocumentCategory.INSURANCE -> DocumentType.VEHICLE_INSURANCE
        DocumentCategory.RECEIPT,
        DocumentCategory.GAS,
        DocumentCategory.PARKING,
        DocumentCategory.MAINTENANCE,
        DocumentCategory.ROADSIDE_ASSISTANCE,
        DocumentCategory.OTHER_RECEIPT -> DocumentType.RECEIPT

        DocumentCategory.VEHICLE_REGISTRATION -> DocumentType.VEHICLE_REGISTRATION
        else -> DocumentType.UNKNOWN
    }

/**
 * Uses a new Date, the current time, in place of a missing value.
 */
private fun Date?.orNow(): Date = this ?: Date()
