/*
 * Colours and fills the fuel gauge widgets from a vehicle. The dashed bar's progress comes from
 * the fuel level. The icon, bar fill and labels share one colour chosen from the vehicle's
 * connection state and fuel risk severity. Visibility of the whole gauge is set separately through
 * setVisibility.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.fuel

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.values.getColorFuelGaugeAttrRes
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.validation.SanityUtils

/**
 * Presenter for the fuel gauge ui
 *
 */
class FuelGaugePresenter(
    private val root: View
){
    private val context: Context get() = root.context

    private val emptyTextView: TextView = root.findViewById(R.id.txt_fuel_empty)
    private val fullTextView: TextView = root.findViewById(R.id.txt_fuel_full)
    private val fuelImageView: ImageView = root.findViewById(R.id.img_fuel)
    private val fuelProgressBar: DashedProgressBar = root.findViewById(R.id.progress_fuel)

    /**
     * Update dial colors based on fuel level
     * Update fill level images
     */
    fun setVehicle(vehicle: Vehicle?){
        // A null vehicle leaves every widget unchanged.
        if (vehicle == null) return
        // A missing level becomes 0, which the bar still shows as one filled dash.
        val fuelLevel = SanityUtils.getValue(vehicle.fuelLevel)?.toFloat() ?: 0f
        fuelProgressBar.setProgress(fuelLevel)

        val vehicleState = VehicleState.fromVehicle(context,vehicle)
        val fuelGaugeColor = when {
            // Offline vehicles get a fixed colour and the disconnected icon; otherwise the colour
            // attribute follows the fuel level's risk severity.
            VehicleUtils.isOfflineState(vehicleState) -> {
                ContextCompat.getColor(context, R.color.white_two)
            }

            else -> {
                val attr = getColorFuelGaugeAttrRes(vehicle.fuelLevel?.riskSeverity)
                context.resolveColorAttr(attr)
            }
        }

        val fuelLevelDrawable = when {
            VehicleUtils.isOfflineState(vehicleState) -> {
                R.drawable.ic_gas_disconnected
            }

            else -> {
                R.drawable.ic_local_gas_station_black_24dp
            }
        }

        fuelImageView.setImageResource(fuelLevelDrawable)
        fuelImageView.setColorFilter(fuelGaugeColor)
        fuelProgressBar.setFillColor(fuelGaugeColor)
        emptyTextView.setTextColor(fuelGaugeColor)
        // This must run after setProgress and setFillColor above. The full label takes the fill
        // colour only when every dash is filled and the bar's empty colour otherwise.
        fullTextView.setTextColor(
            if (fuelProgressBar.getFilledDashCount() == fuelProgressBar.getDashCount())
                fuelProgressBar.getFillColor() else fuelProgressBar.getEmptyColor())
    }

    fun setVisibility(visible: Boolean) {
        root.visibility = if (visible) View.VISIBLE else View.GONE
    }

}
