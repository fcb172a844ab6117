/*
 * Rebuilds a vehicle's trouble-code array from its OBD-style codes plus one entry per active
 * alert. The local add turns resource texts into a DiagnosticCode and appends it. The oil, tire,
 * battery and air-filter checks then run in a fixed order, and the result is written back once.
 */
package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.values.DiagnosticCode
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.util.extension.hasAirFilterAlert
import io.moj.mobile.android.motion.util.extension.hasBatteryAlert
import io.moj.mobile.android.motion.util.extension.hasHighWarning
import io.moj.mobile.android.motion.util.extension.hasLowWarning
import io.moj.mobile.android.motion.util.extension.hasPressureWarning
import io.moj.mobile.android.motion.util.extension.hasVeryLowWarning
import io.moj.mobile.android.motion.util.extension.isTirePressureIssue
import io.moj.mobile.android.motion.util.extension.isTirePressureLow
import io.moj.mobile.android.motion.util.extension.isTirePressureSensorError
import io.moj.mobile.android.motion.util.extension.isTirePressureVeryLow

/**
 * Adds the vehicle's alerts (oil, tire pressure, battery and air filter predictions) to its
 * trouble codes, so the trouble code list shows them too; their codes are the alerts' names, which
 * the list uses to open the right detail screen. Codes added by an earlier call are replaced.
 * Needs DiagnosticCode setters and Vehicle.setDiagnosticCodes from the SDK.
 */
fun Vehicle.collectDTCs(context: Context) {
    // Starting from normalDTCs makes repeat calls replace earlier alert entries: the OBD pattern
    // filter drops codes that are plain texts. A vehicle without codes starts from an empty list.
    val codes = normalDTCs.orEmpty().toMutableList()
    // Each added entry uses the same message for both description and instructions and is marked
    // as not ignored.
    fun add(codeRes: Int, messageRes: Int, timestamp: String?, severity: RiskSeverity) {
        codes += DiagnosticCode().apply {
            code = context.getString(codeRes)
            description = context.getString(messageRes)
            instructions = context.getString(messageRes)
            this.timestamp = timestamp
            this.severity = severity
            ignored = false
        }
    }
    // These are separate ifs, so one oil reading can add several HIGH entries. The three level
    // warnings share one code text and differ only by message.
    engineOil?.let { oil ->
        if (oil.hasVeryLowWarning()) add(R.string.vehicle_timeline_type_oil_level, R.string.card_oil_level_very_low_issue_message, oil.timestamp, RiskSeverity.HIGH)
        if (oil.hasLowWarning()) add(R.string.vehicle_timeline_type_oil_level, R.string.card_oil_level_low_issue_message, oil.timestamp, RiskSeverity.HIGH)
        if (oil.hasHighWarning()) add(R.string.vehicle_timeline_type_oil_level, R.string.card_oil_level_high_issue_message, oil.timestamp, RiskSeverity.HIGH)
        if (oil.hasPressureWarning()) add(R.string.vehicle_timeline_type_oil_pressure, R.string.card_oil_pressure_issue_message, oil.timestamp, RiskSeverity.HIGH)
    }
    tirePressure?.let { tires ->
        when {
            tires.isTirePressureVeryLow() -> add(R.string.vehicle_dtc_tire_pressure_very_low, R.string.card_tire_pressure_very_low_message, tires.timestamp, RiskSeverity.HIGH)
            tires.isTirePressureLow() -> add(R.string.vehicle_dtc_tire_pressure_low, R.string.card_tire_pressure_low_message, tires.timestamp, RiskSeverity.MEDIUM)
            tires.isTirePressureSensorError() -> add(R.string.vehicle_dtc_tire_pressure_sensor_error, R.string.card_tire_pressure_sensor_error_message, tires.timestamp, RiskSeverity.MEDIUM)
            tires.isTirePressureIssue() -> add(R.string.vehicle_dtc_tire_pressure_issue, R.string.card_tire_pressure_issue_message, tires.timestamp, RiskSeverity.MEDIUM)
        }
    }
    if (hasBatteryAlert()) {
        // The timestamp is null when the vehicle has no predictive-maintenance data.
        add(R.string.card_battery_title, R.string.card_battery_body, predictiveMaintenance?.batteryPredictiveWarning?.timestamp, RiskSeverity.MEDIUM)
    }
    if (hasAirFilterAlert()) {
        add(R.string.card_air_title, R.string.card_air_body, predictiveMaintenance?.airFilterPredictiveWarning?.timestamp, RiskSeverity.MEDIUM)
    }
    // With no codes and no alerts, this stores an empty array rather than null.
    diagnosticCodes = codes.toTypedArray()
}
