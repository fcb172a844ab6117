package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R

/**
 * The category's name, e.g. "Insurance" or "Gas".
 */
@get:StringRes
val DocumentCategory.titleRes: Int
    get() = when (this) {
        DocumentCategory.INSURANCE -> R.string.glovebox_category_title_insurance
        DocumentCategory.RECEIPT -> R.string.glovebox_category_title_receipt
        DocumentCategory.GAS -> R.string.glovebox_category_title_gas
        DocumentCategory.PARKING -> R.string.glovebox_category_title_parking
        DocumentCategory.MAINTENANCE -> R.string.glovebox_category_title_maintenance
        DocumentCategory.ROADSIDE_ASSISTANCE -> R.string.glovebox_category_title_roadside_assistance
        DocumentCategory.OTHER_RECEIPT -> R.string.glovebox_category_title_other_receipt
        DocumentCategory.OTHER -> R.string.glovebox_category_title_other
        DocumentCategory.VEHICLE_REGISTRATION -> R.string.glovebox_category_title_vehicle_registration
        DocumentCategory.OTHER_DOCUMENT -> R.string.glovebox_category_title_other_document
    }

fun DocumentCategory.title(context: Context): String = context.getString(titleRes)

/**
 * The title of a document screen of this category: a subcategory names its parent too, e.g.
 * "Gas receipt".
 */
fun DocumentCategory.titleScreen(context: Context): String =
    parent?.let { context.getString(R.string.glovebox_document_screen_title, title(context), it.title(context).toLowerCase()) }
        ?: title(context)

/**
 * The top-level category this one belongs to; a top-level category is its own root.
 */
fun DocumentCategory.root(): DocumentCategory = parent?.root() ?: this

/**
 * The subcategories offered under this category, in declaration order; none for a category
 * without any.
 */
fun DocumentCategory.enabledSubcategories(context: Context): List<DocumentCategory> =
    DocumentCategory.values().filter { it.parent == this }

@DrawableRes
fun DocumentCategory.getIconRes(): Int = when (this) {
    DocumentCategory.INSURANCE -> R.drawable.ic_glovebox_document_insurance
    DocumentCategory.RECEIPT, DocumentCategory.OTHER_RECEIPT -> R.drawable.ic_glovebox_receipt_type
    DocumentCategory.GAS -> R.drawable.ic_local_gas_station_black_24dp
    DocumentCategory.PARKING -> R.drawable.smart_parking
    DocumentCategory.MAINTENANCE -> R.drawable.repairs_and_maintenance
    DocumentCategory.ROADSIDE_ASSISTANCE -> R.drawable.ic_tow_truck
    DocumentCategory.VEHICLE_REGISTRATION -> R.drawable.ic_glovebox_document_vehicle_registration
    DocumentCategory.OTHER, DocumentCategory.OTHER_DOCUMENT -> R.drawable.ic_glovebox_receipt_notes
}

/**
 * What the empty document list of this category says.
 */
@StringRes
fun DocumentCategory.getDescriptionRes(): Int = when (root()) {
    DocumentCategory.INSURANCE -> R.string.glovebox_no_documents_insurance
    DocumentCategory.RECEIPT -> R.string.glovebox_no_documents_receipt
    else -> R.string.glovebox_no_documents_other
}

/**
 * The title of the screen that asks which kind of [category] document to add; it takes the
 * lower-cased [subcategoryName].
 */
@StringRes
fun subcategoryScreenTitle(category: DocumentCategory): Int = R.string.glovebox_subcategory_screen_title

/**
 * What one document of [category] is called, e.g. "Receipt" or "Document".
 */
fun subcategoryName(category: DocumentCategory, context: Context): String =
    when (category.root()) {
        DocumentCategory.RECEIPT -> context.getString(R.string.glovebox_subcategory_name_receipt)
        else -> context.getString(R.string.glovebox_subcategory_name_document)
    }
