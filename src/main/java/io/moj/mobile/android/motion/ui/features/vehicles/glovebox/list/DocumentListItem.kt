package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.list

import android.content.Context
import androidx.annotation.DrawableRes
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.getIconRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.title
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.category
import java.text.SimpleDateFormat

/**
 * One row of a document list: the document, the name of its vehicle and whether it is selected
 * for deletion.
 */
data class DocumentListItem(
    val document: Document,
    val assetName: String? = null,
    val isSelected: Boolean = false
) {

    /** The document's name; an insurance document without one is named by its carrier. */
    val documentName: String?
        get() = document.name?.takeIf { it.isNotBlank() } ?: document.vehicleInsurance?.carrier

    val documentNameVisibility: Boolean
        get() = !documentName.isNullOrEmpty()

    val dateVisibility: Boolean
        get() = document.createdOn != null

    @DrawableRes
    fun icon(parentCategory: DocumentCategory): Int = document.category(parentCategory).getIconRes()

    /**
     * The line under the name: a receipt's kind, an insurance policy number, a registration's
     * licence plate, otherwise the vehicle's name; null when there is nothing to say.
     */
    fun getSubtitle(context: Context): String? {
        val receipt = document.receipt
        return when {
            receipt != null -> document.category().title(context)
            document.vehicleInsurance != null -> document.vehicleInsurance?.policyNumber
            document.vehicleRegistration != null -> document.vehicleRegistration?.licensePlate
            else -> assetName
        }?.takeIf { it.isNotBlank() }
    }

    /** When the document was added, e.g. "5 Mar 2021"; empty when that is not known. */
    fun formattedAddedDate(context: Context, dateFormat: SimpleDateFormat): String =
        document.createdOn?.let(dateFormat::format) ?: ""
}
