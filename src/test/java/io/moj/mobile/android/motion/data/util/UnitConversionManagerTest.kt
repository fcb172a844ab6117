/*
 * Checks that UnitConversionManager turns readings into the display units of the stored
 * measurement-unit preference, and that the default unit is taken from the locale once. The
 * manager is built when the test instance is created, before any preference is written. The tests
 * therefore expect it to follow whatever use stored last. Readings come in three forms: a value
 * with its own unit, a bare base value, or JSON parsed by Gson. Each form must convert to the same
 * result.
 */
package io.moj.mobile.android.motion.data.util

import android.content.Context
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.java.sdk.model.enums.FuelEfficiencyUnit
import io.moj.java.sdk.model.enums.SpeedUnit
import io.moj.java.sdk.model.enums.VoltageUnit
import io.moj.java.sdk.model.values.Distance
import io.moj.java.sdk.model.values.FuelEfficiency
import io.moj.java.sdk.model.values.Speed
import io.moj.java.sdk.model.values.Voltage
import io.moj.java.sdk.model.values.Volume
import com.google.gson.Gson
import io.moj.mobile.android.motion.data.model.MeasurementUnit
import io.moj.mobile.android.motion.data.model.initDefaultMeasurementUnit
import io.moj.mobile.android.motion.data.preferences.Preference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnitConversionManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = UnitConversionManager(context)

    /**
     * Stores the unit's key rather than the enum; the manager and initDefaultMeasurementUnit both
     * read that key back.
     */
    private fun use(unit: MeasurementUnit) = Preference.MEASUREMENT_UNIT.setValue(context, unit.key)

    @Test
    fun imperialConvertsReadingsFromTheirOwnUnitOrTheBaseOne() {
        use(MeasurementUnit.IMPERIAL)
        assertEquals(DistanceUnit.MILES, manager.distanceUnit)
        assertEquals(SpeedUnit.MILES_PER_HOUR, manager.speedUnit)
        // An odometer the user typed in km, and a reading that only has a base value (km).
        val typed = Distance().apply { value = 160.9344f; distanceUnit = DistanceUnit.KILOMETERS }
        // Only baseValue is set, so the manager must take it as kilometres: 16.09344 km is 10
        // miles.
        val base = Distance().apply { baseValue = 16.09344f }
        // The reading's own unit is used: 160.9344 km divided by 1.609344 km per mile gives 100
        // miles.
        assertEquals(100f, manager.convert(typed), 0.001f)
        assertEquals(10f, manager.convert(base), 0.001f)
        assertEquals(62.14f, manager.convert(Speed().apply { value = 100f; speedUnit = SpeedUnit.KILOMETERS_PER_HOUR }), 0.01f)
        // Gson fills the base value from the JSON key, so the volume is in litres: 37.854118 L is
        // 10 US gallons.
        assertEquals(10f, manager.convert(Gson().fromJson("{\"BaseValue\":37.854118}", Volume::class.java)), 0.001f)
        // 10 L/100 km becomes about 23.52 miles per gallon, which is roughly 235.21 divided by 10.
        assertEquals(23.52f, manager.convert(Gson().fromJson("{\"Value\":10,\"Unit\":\"LITERS_PER_100_KILOMETERS\"}", FuelEfficiency::class.java)), 0.01f)
        // getConverter gives a plain float converter from the named unit to the current one:
        // 8.04672 km is 5 miles.
        assertEquals(5f, manager.getConverter(DistanceUnit.KILOMETERS).convert(8.04672f), 0.001f)
    }

    @Test
    fun metricFollowsAPreferenceChangeAndKeepsVoltsAndMissingValues() {
        use(MeasurementUnit.IMPERIAL)
        // Switching to metric after imperial on the same manager checks that the later preference
        // is the one applied.
        use(MeasurementUnit.METRIC)
        assertEquals(DistanceUnit.KILOMETERS, manager.distanceUnit)
        assertEquals(FuelEfficiencyUnit.LITERS_PER_100_KILOMETERS, manager.fuelEfficiencyUnit)
        assertEquals(UnitConversionManager.VolumeUnit.LITERS, manager.volumeUnit)
        // 100 mph times 1.609344 gives about 160.93 km/h.
        assertEquals(160.934f, manager.convert(Speed().apply { value = 100f; speedUnit = SpeedUnit.MILES_PER_HOUR }), 0.01f)
        assertEquals(1.609f, manager.getConverter(DistanceUnit.MILES).convert(1f), 0.001f)
        // Volts are kept in both systems; only millivolts are scaled, so 12600 mV divided by 1000
        // gives 12.6 V.
        assertEquals(12.6f, manager.convert(Voltage().apply { value = 12600f; voltageUnit = VoltageUnit.MILLIVOLTS }), 0.001f)
        // A null reading gives 0 instead of throwing.
        assertEquals(0f, manager.convert(null as Distance?), 0f)
    }

    @Test
    fun defaultUnitIsSetOnceFromTheLocale() {
        // Clears the stored key so the default routine finds no preference.
        Preference.MEASUREMENT_UNIT.setValue(context, null as String?)
        initDefaultMeasurementUnit(context)
        val first = Preference.MEASUREMENT_UNIT.getValue(context)
        // With nothing stored, the first call writes the key of the unit that the default locale
        // maps to.
        assertEquals(MeasurementUnit.forLocale(java.util.Locale.getDefault()).key, first)
        use(MeasurementUnit.METRIC)
        // A second call after an explicit choice must leave metric in place, so the default is
        // written only when the preference is empty.
        initDefaultMeasurementUnit(context)
        assertEquals(MeasurementUnit.METRIC, MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(context)))
        assertEquals(MeasurementUnit.IMPERIAL, MeasurementUnit.forLocale(java.util.Locale.US))
        assertEquals(MeasurementUnit.METRIC, MeasurementUnit.forLocale(java.util.Locale.FRANCE))
    }
}
