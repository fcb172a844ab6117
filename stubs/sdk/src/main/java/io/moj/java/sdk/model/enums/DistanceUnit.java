// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.enums;

/** Units of distance. */
public enum DistanceUnit {
    METERS(1d), KILOMETERS(1000d), MILES(1609.344d);

    private final double meters;

    DistanceUnit(double meters) {
        this.meters = meters;
    }

    /** A converter from this unit to the given one. */
    public UnitConverter convertTo(DistanceUnit target) {
        final double factor = meters / target.meters;
        return new UnitConverter() {
            @Override
            public float convert(float value) {
                return (float) (value * factor);
            }
        };
    }
}
