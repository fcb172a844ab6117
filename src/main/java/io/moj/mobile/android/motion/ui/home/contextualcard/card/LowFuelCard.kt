/*
 * Models a low-fuel card whose severity and title color both follow the given fuel level, while
 * its text comes from fixed string resources. The nearby gas station list is a mutable, nullable
 * property, so it can be replaced after construction.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import android.content.Context
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.values.FuelLevel
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.util.detectLevelColor

data class LowFuelCard(
    val context: Context,
    val vehicle: Vehicle,
    var gasStations: List<GasStation>?,
    val fuelLevel: FuelLevel
) : ContextualCard(fuelLevel.riskSeverity), HasColorfulTitleRes, HasStringContent, HasButtonAction {

    override val titleColorRes: Int get() = detectLevelColor(fuelLevel)
    /**
     * Resolved on every read through the stored Context, so the card holds a reference to that
     * Context for as long as it exists.
     */
    override val content: String get() = context.getString(R.string.card_low_fuel_message)
    override val actionTitleRes get() = R.string.card_low_fuel_action
    override val titleRes get() = R.string.card_low_fuel_title

    companion object {

        fun newInstance(context: Context, vehicle: Vehicle, gasStations: List<GasStation>?, fuelLevel: FuelLevel) =
            LowFuelCard(context, vehicle, gasStations, fuelLevel)

    }
}
