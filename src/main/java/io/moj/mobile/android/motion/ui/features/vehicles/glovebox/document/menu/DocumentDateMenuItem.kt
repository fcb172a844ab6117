package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType
import java.util.Date

/**
 * A date row; editing picks the date in a dialog.
 */
class DocumentDateMenuItem(
    type: DocumentMenuItemType,
    var date: Date?
) : DocumentMenuItem(type)
