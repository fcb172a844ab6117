package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import android.os.Bundle
import io.moj.mobile.android.motion.R

/**
 * The Wi-Fi data use screen of the settings stack. SettingsActivity builds the configured fragment
 * class with Fragment.instantiate and the arguments of [newArguments], so the class needs a public
 * no-argument constructor and reads its ids under [ARG_MOJIO_ID] and [ARG_VEHICLE_ID].
 *
 * The class name is read through a function, as SettingsActivity calls it, so this navigator does
 * not implement FeatureNavigator, whose property would clash with it.
 */
class SettingsWiFiDataFragmentFeatureNavigator(private val context: Context) {

    fun getEntryPointClassName(): String =
        context.getString(R.string.settings_wifi_data_fragment_entry_point_class_name)

    companion object {
        const val ARG_MOJIO_ID = "ARG_MOJIO_ID"
        const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"

        /**
         * Either id may be null, and is stored as null.
         */
        fun newArguments(mojioId: String?, vehicleId: String?): Bundle = Bundle().apply {
            putString(ARG_MOJIO_ID, mojioId)
            putString(ARG_VEHICLE_ID, vehicleId)
        }
    }
}
