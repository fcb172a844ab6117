package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import io.moj.mobile.android.motion.data.model.Receipt
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory

/**
 * Marks what the receipt was for, from the receipt [category] it is saved under: a gas, parking or
 * maintenance receipt gets its (empty) part unless it has one; any other category leaves the
 * receipt as it is.
 */
fun Receipt.fillSubtype(category: DocumentCategory) {
    when (category) {
        DocumentCategory.GAS -> if (fuelReceipt == null) fuelReceipt = Receipt.Fuel()
        DocumentCategory.PARKING -> if (parkingReceipt == null) parkingReceipt = Receipt.Parking()
        DocumentCategory.MAINTENANCE -> if (maintenanceReceipt == null) maintenanceReceipt = Receipt.Maintenance()
        else -> {
        }
    }
}
