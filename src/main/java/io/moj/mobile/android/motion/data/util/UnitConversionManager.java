package io.moj.mobile.android.motion.data.util;

import android.content.Context;

import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.enums.FuelEfficiencyUnit;
import io.moj.java.sdk.model.enums.SpeedUnit;
import io.moj.java.sdk.model.enums.UnitConverter;
import io.moj.java.sdk.model.enums.VoltageUnit;
import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.Measurement;
import io.moj.java.sdk.model.values.Speed;
import io.moj.java.sdk.model.values.Voltage;
import io.moj.java.sdk.model.values.Volume;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.data.preferences.Preference;

import java.util.Locale;

/**
 * Converts the SDK's readings into the unit system the user chose (the MEASUREMENT_UNIT
 * preference, read on every call so a change applies at once; the locale's system until one is
 * chosen). A reading is taken in its own unit when it has one, otherwise as its base value in the
 * base unit of its kind (km, km/h, L, mV). A missing value converts to 0.
 */
public class UnitConversionManager {

    public enum VolumeUnit { LITERS, GALLONS }

    static final float KILOMETERS_PER_MILE = 1.609344f;
    static final float LITERS_PER_GALLON = 3.785411784f;
    /** L/100km = this / MPG (US gallons). */
    static final float MPG_TIMES_LITERS_PER_100_KM = 235.214583f;
    private static final String RPM = "RPM";

    private final Context context;

    public UnitConversionManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public MeasurementUnit getMeasurementUnit() {
        MeasurementUnit unit = MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(context));
        return unit != null ? unit : MeasurementUnit.forLocale(Locale.getDefault());
    }

    private boolean isImperial() {
        return getMeasurementUnit() == MeasurementUnit.IMPERIAL;
    }

    public DistanceUnit getDistanceUnit() {
        return isImperial() ? DistanceUnit.MILES : DistanceUnit.KILOMETERS;
    }

    public SpeedUnit getSpeedUnit() {
        return isImperial() ? SpeedUnit.MILES_PER_HOUR : SpeedUnit.KILOMETERS_PER_HOUR;
    }

    public VolumeUnit getVolumeUnit() {
        return isImperial() ? VolumeUnit.GALLONS : VolumeUnit.LITERS;
    }

    public FuelEfficiencyUnit getFuelEfficiencyUnit() {
        return isImperial() ? FuelEfficiencyUnit.MPG : FuelEfficiencyUnit.LITERS_PER_100_KILOMETERS;
    }

    public String getRpmUnitName() {
        return RPM;
    }

    /** Converts distances given in {@code from} into the user's distance unit. */
    public UnitConverter getConverter(DistanceUnit from) {
        return from.convertTo(getDistanceUnit());
    }

    /** Converts speeds given in {@code from} into the user's speed unit. */
    public UnitConverter getConverter(SpeedUnit from) {
        final float factor = speedFactor(from, getSpeedUnit());
        return new UnitConverter() {
            @Override
            public float convert(float value) {
                return value * factor;
            }
        };
    }

    public float convert(Distance distance) {
        if (distance == null) {
            return 0f;
        }
        if (distance.getDistanceUnit() != null && distance.getValue() != null) {
            return getConverter(distance.getDistanceUnit()).convert(distance.getValue());
        }
        DistanceUnit baseUnit = distance.getBaseDistanceUnit() != null ? distance.getBaseDistanceUnit() : DistanceUnit.KILOMETERS;
        return getConverter(baseUnit).convert(valueOf(distance.getBaseValue()));
    }

    public float convert(Speed speed) {
        if (speed == null) {
            return 0f;
        }
        if (speed.getSpeedUnit() != null && speed.getValue() != null) {
            return getConverter(speed.getSpeedUnit()).convert(speed.getValue());
        }
        return getConverter(SpeedUnit.KILOMETERS_PER_HOUR).convert(valueOf(speed.getBaseValue()));
    }

    /** In the user's volume unit. */
    public float convert(Volume volume) {
        float liters = baseOrValue(volume);
        return getVolumeUnit() == VolumeUnit.GALLONS ? liters / LITERS_PER_GALLON : liters;
    }

    /** In volts, whatever the system. */
    public float convert(Voltage voltage) {
        if (voltage == null) {
            return 0f;
        }
        if (voltage.getVoltageUnit() != null && voltage.getValue() != null) {
            return voltage.getVoltageUnit() == VoltageUnit.VOLTS ? voltage.getValue() : voltage.getValue() / 1000f;
        }
        return valueOf(voltage.getBaseValue()) / 1000f;
    }

    /** In MPG for the imperial system, in L/100km for the metric one. */
    public float convert(FuelEfficiency efficiency) {
        if (efficiency == null) {
            return 0f;
        }
        FuelEfficiencyUnit from = efficiency.getFuelEfficiencyUnit() != null
                ? efficiency.getFuelEfficiencyUnit() : FuelEfficiencyUnit.LITERS_PER_100_KILOMETERS;
        float value = efficiency.getFuelEfficiencyUnit() != null && efficiency.getValue() != null
                ? efficiency.getValue() : valueOf(efficiency.getBaseValue());
        if (from == getFuelEfficiencyUnit() || value == 0f) {
            return value;
        }
        // The two units are reciprocal: 10 L/100km is about 23.5 MPG and the other way round.
        return MPG_TIMES_LITERS_PER_100_KM / value;
    }

    private static float speedFactor(SpeedUnit from, SpeedUnit to) {
        if (from == to) {
            return 1f;
        }
        return from == SpeedUnit.MILES_PER_HOUR ? KILOMETERS_PER_MILE : 1f / KILOMETERS_PER_MILE;
    }

    private static float baseOrValue(Measurement measurement) {
        if (measurement == null) {
            return 0f;
        }
        return measurement.getBaseValue() != null ? measurement.getBaseValue() : valueOf(measurement.getValue());
    }

    private static float valueOf(Float value) {
        return value != null ? value : 0f;
    }
}
