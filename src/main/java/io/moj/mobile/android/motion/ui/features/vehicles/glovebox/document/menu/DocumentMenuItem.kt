package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType

/**
 * One row of a document screen: what it shows ([type]) and its value, by kind of value. Sealed, so
 * the adapters' `when` over the kinds stays exhaustive.
 */
sealed class DocumentMenuItem(val type: DocumentMenuItemType)
