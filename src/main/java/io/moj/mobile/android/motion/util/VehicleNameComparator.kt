package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.java.sdk.model.Vehicle
import java.text.Collator

/**
 * Orders vehicles by their display name as the user's language sorts text (case ignored).
 */
class VehicleNameComparator(private val context: Context) : Comparator<Vehicle> {

    private val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }

    override fun compare(first: Vehicle, second: Vehicle): Int =
        collator.compare(VehicleUtils.normalizeVehicleName(context, first), VehicleUtils.normalizeVehicleName(context, second))
}
