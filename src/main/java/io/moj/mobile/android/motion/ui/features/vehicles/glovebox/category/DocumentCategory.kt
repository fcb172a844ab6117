package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import android.content.Context

/**
 * The kinds of glovebox documents. A category with a [parent] is one of its parent's
 * subcategories; the ones without are the glovebox's top level. Screens pass a category around as
 * its ordinal, so the order of the constants must stay as it is.
 */
enum class DocumentCategory(val parent: DocumentCategory? = null) {
    INSURANCE,
    RECEIPT,
    GAS(RECEIPT),
    PARKING(RECEIPT),
    MAINTENANCE(RECEIPT),
    ROADSIDE_ASSISTANCE(RECEIPT),
    OTHER_RECEIPT(RECEIPT),
    OTHER,
    VEHICLE_REGISTRATION(OTHER),
    OTHER_DOCUMENT(OTHER);

    companion object {

        /** The glovebox's top level, in this order: the categories that are no other's subcategory. */
        fun enabledCategories(context: Context): List<DocumentCategory> = values().filter { it.parent == null }
    }
}
