package io.moj.mobile.android.motion.data.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R

/**
 * A vehicle with how the user dresses it up (colour and icon, from the vehicles storage entry) and
 * whether it is shown on the map.
 */
class DecoratedVehicle @JvmOverloads constructor(
    val vehicle: Vehicle,
    var decoration: Decoration? = Decoration(AssetColor.DEFAULT, Model.DEFAULT),
    val showOnMap: Boolean = true
) {

    class Decoration(var color: AssetColor?, var model: Model?)

    /** The vehicle's icon; [storageKey] is what the vehicles storage entry keeps, [stringResId] its name. */
    enum class Model(
        val storageKey: String,
        @DrawableRes val onlineIconId: Int,
        @DrawableRes val offlineIconId: Int,
        @StringRes val stringResId: Int
    ) {
        SEDAN("sedan", R.drawable.ic_vehicle_sedan_online, R.drawable.ic_vehicle_sedan_offline, R.string.car_style_sedan),
        SUV("suv", R.drawable.ic_vehicle_suv_online, R.drawable.ic_vehicle_suv_offline, R.string.car_style_suv),
        TRUCK("truck", R.drawable.ic_vehicle_truck_online, R.drawable.ic_vehicle_truck_offline, R.string.car_style_truck),
        VAN("van", R.drawable.ic_vehicle_van_online, R.drawable.ic_vehicle_van_offline, R.string.car_style_van);

        companion object {
            @JvmField
            val DEFAULT = SEDAN

            /** By storage key or constant name, ignoring case; [DEFAULT] for null or unknown text. */
            @JvmStatic
            fun fromString(value: String?): Model =
                values().firstOrNull { it.storageKey.equals(value, true) || it.name.equals(value, true) } ?: DEFAULT
        }
    }
}
