package io.moj.mobile.android.motion.util

import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.values.DiagnosticCode

/** A standard OBD-II trouble code: P (powertrain), C (chassis), B (body) or U (network) and 4 hex digits. */
private val OBD_CODE = Regex("^[PCBU][0-9A-F]{4}$", RegexOption.IGNORE_CASE)

/**
 * The vehicle's own trouble codes, without the alert entries the app adds to the list (oil, tire
 * pressure, battery and air filter alerts, whose codes are texts); null without codes.
 */
val Vehicle.normalDTCs: List<DiagnosticCode>?
    get() = diagnosticCodes?.filter { it.code?.trim()?.matches(OBD_CODE) == true }
