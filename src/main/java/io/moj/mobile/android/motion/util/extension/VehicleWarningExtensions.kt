package io.moj.mobile.android.motion.util.extension

import io.moj.java.sdk.model.TirePressureObject
import io.moj.java.sdk.model.values.EngineOil

/*
 * Warning rules for the readings the vehicle reports. They need from the SDK:
 * EngineOil.getLevelStatus() ("VeryLow", "Low", "Normal", "High"), EngineOil.getPressureLow(), and
 * TirePressureObject.getStatus() ("VeryLow", "Low", "SensorError", "Issue", "Normal").
 */

fun EngineOil.hasVeryLowWarning(): Boolean = levelStatus.equals("VeryLow", ignoreCase = true)

fun EngineOil.hasLowWarning(): Boolean = levelStatus.equals("Low", ignoreCase = true)

fun EngineOil.hasHighWarning(): Boolean = levelStatus.equals("High", ignoreCase = true)

fun EngineOil.hasPressureWarning(): Boolean = pressureLow == true

fun TirePressureObject.isTirePressureVeryLow(): Boolean = status.equals("VeryLow", ignoreCase = true)

fun TirePressureObject.isTirePressureLow(): Boolean = status.equals("Low", ignoreCase = true)

fun TirePressureObject.isTirePressureSensorError(): Boolean = status.equals("SensorError", ignoreCase = true)

/** Any other abnormal reading. */
fun TirePressureObject.isTirePressureIssue(): Boolean =
    status != null && !status.equals("Normal", ignoreCase = true) &&
        !isTirePressureVeryLow() && !isTirePressureLow() && !isTirePressureSensorError()

@JvmName("isTirePressureVeryLowOf")
fun isTirePressureVeryLow(tirePressure: TirePressureObject?): Boolean = tirePressure?.isTirePressureVeryLow() == true
