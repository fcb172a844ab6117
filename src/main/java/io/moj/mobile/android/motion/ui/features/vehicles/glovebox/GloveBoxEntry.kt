package io.moj.mobile.android.motion.ui.features.vehicles.glovebox

import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategoriesFragment

/**
 * Where the glovebox starts, for the screens that open it in their own container.
 */
object GloveBoxEntry {

    /** The glovebox landing of the vehicle [vehicleId]: the car and its document categories. */
    fun primaryFlow(vehicleId: String): Fragment = DocumentCategoriesFragment.newInstance(vehicleId)
}
