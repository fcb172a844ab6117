package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import androidx.annotation.StringRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType

/**
 * A read-only row showing a string resource, e.g. the document's category; null shows the
 * placeholder.
 */
class DocumentTextResMenuItem(
    type: DocumentMenuItemType,
    @StringRes val textResId: Int?
) : DocumentMenuItem(type)
