/*
 * Adds a helper that strips characters from strings, and Cupboard helpers that build the content
 * URI from the reified entity class before querying.
 */
package io.moj.mobile.android.motion.extension

import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.module.utility.android.io.db.Selection
import nl.qbusict.cupboard.ProviderCompartment

/**
 * Keeps only digits and dots, so "$1,234.50" becomes "1234.50" and minus signs are dropped too.
 */
fun String.filterNonDigits(): String {
    return replace(REGEX_NON_DIGITS.toRegex(), "")
}

inline fun <reified T : Any> ProviderCompartment.getEntity(selection: String, vararg selectionArgs: String): T {
    return query(ContentUri.forEntity(T::class.java), T::class.java)
            .withSelection(selection, *selectionArgs)
            .get()
}

inline fun <reified T : Any> ProviderCompartment.getEntityWithId(id: String?): T? =
    query(ContentUri.forEntity(T::class.java), T::class.java)
        .withSelection(Selection.equals("Id"), id.orEmpty())
        .get()

private const val REGEX_NON_DIGITS = "[^\\d.]"
