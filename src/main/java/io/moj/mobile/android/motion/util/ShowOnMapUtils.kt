package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage

object ShowOnMapUtils {

    /** No vehicle has a shown-on-map choice stored yet (a new account, or storage never written). */
    @Suppress("UNUSED_PARAMETER")
    fun shouldInitializeShowOnMapState(context: Context, vehicles: List<Vehicle>?, storage: VehiclesStorage?): Boolean {
        if (vehicles.isNullOrEmpty()) return false
        return vehicles.none { storage?.getVehicle(it.id)?.showOnMap != null }
    }

    /** The ids of the vehicles shown at first: as many as the map takes, in name order. */
    fun getDefaultVehicleListToShowOnMap(context: Context, vehicles: List<Vehicle>?): List<String>? =
        vehicles?.sortedWith(VehicleNameComparator(context))
            ?.mapNotNull { it.id }
            ?.take(context.resources.getInteger(R.integer.max_vehicles_on_map))
}
