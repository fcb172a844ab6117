/*
 * Fills the current-fuel section of the vehicle overview with a dashed fuel gauge driven by the
 * vehicle's fuel level and a metric showing the estimated remaining fuel volume. setVehicle and
 * setStatistics are independent entry points and may be called in any order. The first shows or
 * hides the gauge container through a FuelGaugePresenter and passes the vehicle on to it. The
 * second shows or hides the metric layout directly and writes the converted volume and its unit
 * label into it.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.fuel

import android.content.Context
import android.view.View
import android.widget.TextView

import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.values.Volume
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.VehicleStatistics
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.extension.getApp
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.validation.SanityUtils

import org.koin.android.ext.android.get

class CarStatusCurrentFuelPresenter(private val root: View, private val unitManager: UnitConversionManager) {

    private val context: Context get() = root.context

    private val currentFuelTextView: TextView = root.findViewById(R.id.txt_title)
    private val fuelMetricLayout = root.findViewById<View>(R.id.layout_item_metric)
    private val fuelValueTitleText = fuelMetricLayout.findViewById<TextView>(R.id.txt_value)
    private val fuelValueSubTitleText = fuelMetricLayout.findViewById<TextView>(R.id.txt_label)
    /**
     * The gauge presenter is rooted at data_container, so hiding it hides that whole container
     * rather than just the bar.
     */
    private val fuelGaugePresenter: FuelGaugePresenter = FuelGaugePresenter(root.findViewById(R.id.data_container))

    private var vehicle: Vehicle? = null

    fun setVehicle(vehicle: Vehicle?) {
        this.vehicle = vehicle
        invalidate()
    }

    private fun invalidate(){
        // The local copy lets the mutable property be smart-cast to non-null below.
        val vehicle = vehicle
        if (vehicle == null || SanityUtils.isNull(vehicle.fuelLevel)) {
            fuelGaugePresenter.setVisibility(false)
            return
        }
        fuelGaugePresenter.setVisibility(true)
        // The title colour is set only when a level is present, and it is not reset when the gauge
        // is hidden again.
        currentFuelTextView.setTextColor(context.resolveColorAttr(R.attr.accentTwoColor))
        fuelGaugePresenter.setVehicle(this.vehicle)
    }

    fun setStatistics(statistics: VehicleStatistics?) {
        // Without statistics or an estimated volume the metric layout is left as it is
        val estimatedFuelVolume: Volume = statistics?.estimatedFuelVolume ?: return
        if (SanityUtils.isNull(estimatedFuelVolume)) {
            fuelMetricLayout.visibility = View.GONE
            return
        }

        fuelMetricLayout.visibility = View.VISIBLE

        // The volume is converted to this manager's unit, and the subtitle below reads its unit
        // label from the same manager, so the number and the label agree.
        val unitManager = context.getApp().get<UnitConversionManager>()
        val quantityRange = unitManager.convert(estimatedFuelVolume)

        val estimatedFuelLabel: String? = ContentUtils.roundForSignificance(quantityRange, 1, 0)
        fuelValueTitleText.text = estimatedFuelLabel

        fuelValueSubTitleText.text = context.getString(R.string.car_status_fuel_details_current_fuel_remaining_format,
            context.getString(ContentUtils.getLabel(unitManager.volumeUnit)))
    }
}
