// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** Predicted maintenance needs of a vehicle. */
public class PredictiveMaintenance {
    private PredictiveWarning BatteryPredictiveWarning;
    private PredictiveWarning AirFilterPredictiveWarning;

    public PredictiveWarning getBatteryPredictiveWarning() {
        return BatteryPredictiveWarning;
    }

    public PredictiveWarning getAirFilterPredictiveWarning() {
        return AirFilterPredictiveWarning;
    }
}
