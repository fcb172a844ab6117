/*
 * Decides whether to open the car image selection activity for a vehicle whose stored record has
 * no image. Both entry points need the fuel_api_required_flow resource to be true and the vehicle
 * to differ from processedVehicleId. The new-user path also needs a stored preference flag and
 * clears it on launch, so it opens at most once per flag set. Both paths share processedVehicleId,
 * which lives as long as this object.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit.image

import android.content.Context

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.util.extension.getBoolean

object CarImageSelectionFlowHelper {
    /**
     * Only the last launched id is kept. Opening vehicle A, then B, lets A open again.
     */
    private var processedVehicleId: String? = null

    fun tryStartNewUserFlow(context: Context, vehicleId: String) {
        val isFuelApiEnabled = context.getBoolean(R.bool.fuel_api_required_flow)
        val isCarCaptureShown = Preference.FUEL_MISSING_IMAGE_FLOW_NEW_USER_SHOW.getBooleanValue(context, false)
        if (isFuelApiEnabled && processedVehicleId != vehicleId && isCarCaptureShown && !isRequiredDataFilled(vehicleId)) {
            processedVehicleId = vehicleId
            // The flag is cleared before the activity starts.
            Preference.FUEL_MISSING_IMAGE_FLOW_NEW_USER_SHOW.setValue(context, false)
            context.startActivity(CarImageSelectionActivity.newIntent(context, vehicleId, true))
        }
    }

    fun tryStartExistingUserFlow(context: Context, vehicleId: String) {
        val isFuelApiEnabled = context.getBoolean(R.bool.fuel_api_required_flow)
        if (isFuelApiEnabled && processedVehicleId != vehicleId && !isRequiredDataFilled(vehicleId)) {
            processedVehicleId = vehicleId
            context.startActivity(CarImageSelectionActivity.newIntent(context, vehicleId, true))
        }
    }

    private fun isRequiredDataFilled(vehicleId: String): Boolean {
        // A vehicle missing from VehiclesStorage counts as not filled, so the flow can still start
        // for it.
        return VehiclesStorage.getVehicle(vehicleId)?.vehicleImage != null
    }
}
