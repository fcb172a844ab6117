// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model;

import io.moj.java.sdk.model.values.Battery;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.java.sdk.model.values.EngineOil;
import io.moj.java.sdk.model.values.FuelLevel;
import io.moj.java.sdk.model.values.Heading;
import io.moj.java.sdk.model.values.IgnitionState;
import io.moj.java.sdk.model.values.Image;
import io.moj.java.sdk.model.values.Location;
import io.moj.java.sdk.model.values.Odometer;
import io.moj.java.sdk.model.values.PredictiveMaintenance;
import io.moj.java.sdk.model.values.VinDetails;

/** A vehicle. CurrentTrip is the id of the trip under way; CreatedOn and LastContactTime are epoch millis. */
public class Vehicle implements MojioObject {
    /** Row id of the app's local database; not part of the API. */
    private Long _id;
    private String Id;
    private String Name;
    private String LicensePlate;
    private String DetectedVIN;
    private String MojioId;
    private String CurrentTrip;
    private boolean Deleted;
    private IgnitionState IgnitionState;
    private Location Location;
    private Heading Heading;
    private FuelLevel FuelLevel;
    private Battery Battery;
    private DiagnosticCode[] DiagnosticCodes;
    private Odometer Odometer;
    private Odometer VirtualOdometer;
    private VinDetails VinDetails;
    private Long CreatedOn;
    private Long LastContactTime;
    private PredictiveMaintenance PredictiveMaintenance;
    private EngineOil EngineOil;
    private TirePressureObject TirePressure;
    private Image Image;

    @Override
    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        this.Name = value;
    }

    public String getLicensePlate() {
        return LicensePlate;
    }

    public void setLicensePlate(String value) {
        this.LicensePlate = value;
    }

    public String getDetectedVIN() {
        return DetectedVIN;
    }

    public String getMojioId() {
        return MojioId;
    }

    public void setMojioId(String value) {
        this.MojioId = value;
    }

    public String getCurrentTrip() {
        return CurrentTrip;
    }

    public boolean getDeleted() {
        return Deleted;
    }

    public IgnitionState getIgnitionState() {
        return IgnitionState;
    }

    public Location getLocation() {
        return Location;
    }

    public Heading getHeading() {
        return Heading;
    }

    public FuelLevel getFuelLevel() {
        return FuelLevel;
    }

    public Battery getBattery() {
        return Battery;
    }

    public DiagnosticCode[] getDiagnosticCodes() {
        return DiagnosticCodes;
    }

    public void setDiagnosticCodes(DiagnosticCode[] value) {
        this.DiagnosticCodes = value;
    }

    public Odometer getOdometer() {
        return Odometer;
    }

    public void setOdometer(Odometer value) {
        this.Odometer = value;
    }

    public Odometer getVirtualOdometer() {
        return VirtualOdometer;
    }

    public VinDetails getVinDetails() {
        return VinDetails;
    }

    public Long getCreatedOn() {
        return CreatedOn;
    }

    public Long getLastContactTime() {
        return LastContactTime;
    }

    public PredictiveMaintenance getPredictiveMaintenance() {
        return PredictiveMaintenance;
    }

    public EngineOil getEngineOil() {
        return EngineOil;
    }

    public TirePressureObject getTirePressure() {
        return TirePressure;
    }

    public Image getImage() {
        return Image;
    }

    /** The VIN; a public field, as callers read it directly. */
    public String VIN;

    public String getVIN() {
        return VIN;
    }

    public void setVIN(String value) {
        this.VIN = value;
    }
}
