package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document

import androidx.annotation.StringRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.root
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.CARRIER
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.DATE_ADDED
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.DOCUMENT_NAME
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.EFFECTIVE_DATE
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.EXPIRATION_DATE
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.FEE
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.ID_NUMBER
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.ISSUE_DATE
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.MERCHANT
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.NOTES
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.PHONE_NUMBER
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.PHOTO
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.POLICY_NUMBER
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.RECEIPT_TYPE
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.TOTAL_COST
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType.VEHICLE
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentMenuItem

/**
 * The rows of a [category] document, top to bottom. Displaying shows the photo, then a title row
 * (always a text row: the document's name, or the carrier or vehicle), then the rest as laid out by
 * [getDisplayMenuGridLayout]; editing lists the fields the user fills in, read-only ones included.
 */
fun DocumentMenuItemType.Companion.documentMenu(category: DocumentCategory, isEditMode: Boolean): List<DocumentMenuItemType> =
    when {
        category.root() == DocumentCategory.INSURANCE ->
            listOf(PHOTO, CARRIER, POLICY_NUMBER, PHONE_NUMBER, EFFECTIVE_DATE, EXPIRATION_DATE, NOTES)

        category.root() == DocumentCategory.RECEIPT ->
            if (isEditMode) listOf(PHOTO, DOCUMENT_NAME, RECEIPT_TYPE, MERCHANT, TOTAL_COST, ISSUE_DATE, NOTES)
            else listOf(PHOTO, DOCUMENT_NAME, RECEIPT_TYPE, TOTAL_COST, MERCHANT, ISSUE_DATE, NOTES)

        category == DocumentCategory.VEHICLE_REGISTRATION ->
            if (isEditMode) listOf(PHOTO, RECEIPT_TYPE, VEHICLE, ID_NUMBER, FEE, EXPIRATION_DATE, NOTES)
            else listOf(PHOTO, VEHICLE, RECEIPT_TYPE, ID_NUMBER, FEE, EXPIRATION_DATE, DATE_ADDED, NOTES)

        else ->
            if (isEditMode) listOf(PHOTO, DOCUMENT_NAME, NOTES)
            else listOf(PHOTO, DOCUMENT_NAME, VEHICLE, DATE_ADDED, NOTES)
    }

/**
 * How the display rows of [category] share the grid: one entry per grid row, the number of items
 * side by side in it. The entries add up to the size of the display documentMenu, in its order.
 */
fun getDisplayMenuGridLayout(category: DocumentCategory): List<Int> =
    when {
        category.root() == DocumentCategory.INSURANCE -> listOf(1, 1, 2, 2, 1)
        category.root() == DocumentCategory.RECEIPT -> listOf(1, 1, 1, 2, 1, 1)
        category == DocumentCategory.VEHICLE_REGISTRATION -> listOf(1, 1, 1, 2, 2, 1)
        else -> listOf(1, 1, 2, 1)
    }

/**
 * [editTitleRes], called as a function: `item.getEditTitleRes()` or `getEditTitleRes(item)`.
 */
val getEditTitleRes: DocumentMenuItem.() -> Int = { editTitleRes }

@StringRes
fun DocumentMenuItem.getEditPlaceholder(): Int = editPlaceholder
