package io.moj.mobile.android.motion.ui.home.contextualcard.card

import android.content.Context
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.values.FuelLevel
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.util.detectLevelColor

/**
 * Low fuel when the OPIS gas price service is signed in: the card shows how many stations are near
 * and their price range, and its action opens the gas station list. Severity follows the fuel level.
 */
data class OpisLowFuelCard(
    val context: Context,
    val vehicle: Vehicle,
    var gasStations: List<GasStation>?,
    val fuelLevel: FuelLevel
) : ContextualCard(fuelLevel.riskSeverity), HasColorfulTitleRes, HasButtonAction {

    override val titleColorRes: Int get() = detectLevelColor(fuelLevel)
    override val titleRes: Int get() = R.string.card_low_fuel_title
    override val actionTitleRes: Int get() = R.string.card_low_fuel_action

    companion object {

        fun newInstance(context: Context, vehicle: Vehicle, gasStations: List<GasStation>?, fuelLevel: FuelLevel) =
            OpisLowFuelCard(context, vehicle, gasStations, fuelLevel)
    }
}
