package io.moj.mobile.module.utility.android.validation

import io.moj.java.sdk.model.values.Measurement

/**
 * Null-safe reads of the SDK's optional values.
 */
object SanityUtils {

    /** Null counts as false. */
    fun isTrue(value: Boolean?): Boolean = value == true

    fun isNull(value: Any?): Boolean = value == null

    /** A measurement without a value counts as null, like a missing one. */
    fun isNull(measurement: Measurement?): Boolean = measurement?.value == null

    fun isMeasurementNull(measurement: Measurement?): Boolean = isNull(measurement)

    /** The measurement's value, null when it or its value is missing. */
    fun getValue(measurement: Measurement?): Float? = measurement?.value

    /** Null counts as 0. */
    fun getValue(value: Float?): Float = value ?: 0f

    /** Null counts as 0. */
    fun getValue(value: Int?): Int = value ?: 0
}
