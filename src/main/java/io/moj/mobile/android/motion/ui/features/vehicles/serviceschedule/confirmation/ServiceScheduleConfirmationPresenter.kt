/*
 * Presents the service-confirmation form, which has a distance field and a service-date field, and
 * keeps the bottom bar's right button in step with them. Setup picks the distance hint from the
 * user's unit, watches the distance text and fills the date with the current time. updateVehicle
 * fills the distance from the odometer, and every change rechecks whether both fields are filled.
 * getUpdatedSchedule reads back the stored date and the current distance text to build the
 * completed items.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.confirmation

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.CompletedItem
import io.moj.mobile.android.motion.data.model.ServiceItem
import io.moj.mobile.android.motion.data.model.UpdatedServiceSchedule
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.extension.filterNonDigits
import io.moj.mobile.android.motion.ui.shared.BottomViewPresenter
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ServiceScheduleConfirmationPresenter(
    root: View,
    private val unitConversionManager: UnitConversionManager,
    private val bottomViewPresenter: BottomViewPresenter
) {

    private val milesEditText: EditText = root.findViewById(R.id.input_distance)
    private val containerDistance: TextInputLayout = root.findViewById(R.id.container_distance)
    private val serviceDateEditText: EditText = root.findViewById(R.id.input_service_date)
    private val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
    private val decimalFormat = DecimalFormat(MILEAGE_DECIMAL_FORMAT)

    /**
     * Null only until init calls displayServiceDate, so it is set once construction ends.
     */
    private var serviceDate: Long? = null
    private var vehicle: Vehicle? = null

    init {
        // The MILES unit selects the miles hint; any other unit falls back to the kilometers
        // string.
        containerDistance.hint = root.context.getString(
                if (unitConversionManager.getDistanceUnit() == DistanceUnit.MILES) {
                    R.string.service_schedule_hint_miles
                } else {
                    R.string.kilometers
                }
        )
        milesEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = validateActionButton()
        })
        // Seeding today's date means only the distance field can leave the button disabled at
        // first.
        displayServiceDate(Date().time)
    }

    fun displayServiceDate(timestamp: Long) {
        serviceDate = timestamp
        serviceDateEditText.setText(dateFormat.format(Date(timestamp)))
        validateActionButton()
    }

    fun updateVehicle(vehicle: Vehicle) {
        this.vehicle = vehicle
        // The odometer is converted to the user's unit, rounded and grouped, so 12345.6 becomes
        // "12,346"; a null odometer shows "0".
        milesEditText.setText(decimalFormat.format(
                vehicle.odometer?.let { Math.round(unitConversionManager.convert(it)) } ?: 0
        ))
        validateActionButton()
    }

    fun getUpdatedSchedule(serviceDistance: Int,
                           distanceUnit: String,
                           serviceItems: ArrayList<ServiceItem>?,
                           state: String): UpdatedServiceSchedule {
        // Null serviceItems yields an empty list, and each item gets the same date, unit, state
        // and distance.
        val completedItems = serviceItems?.map {
            CompletedItem(
                    TimeUtils.convertMillisToTimestamp(serviceDate),
                    it.itemId,
                    distanceUnit,
                    milesEditText.text.toString().filterNonDigits().toInt(),
                    state)
        }
        return UpdatedServiceSchedule(completedItems ?: emptyList(), serviceDistance)
    }

    private fun validateActionButton() {
        // Both fields must hold non-blank text for the right button to be enabled.
        val canGoNext = milesEditText.text.isNullOrBlank().not()
                && serviceDateEditText.text.isNullOrBlank().not()
        bottomViewPresenter.enableRight(canGoNext)
    }

    companion object {
        private const val DATE_FORMAT = "MM/dd/yyyy"
        /**
         * Groups thousands with separators and drops any fractional part.
         */
        private const val MILEAGE_DECIMAL_FORMAT = "#,###"
    }

}
