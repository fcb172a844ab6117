// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import java.util.List;

/** Details decoded from a VIN, with the safety recalls issued for it (NotificationDate ISO 8601). */
public class VinDetails {
    private String Vin;
    private String Make;
    private String Model;
    private Integer Year;
    private Engine Engine;
    private List<Recall> Recalls;

    public String getVin() {
        return Vin;
    }

    public String getMake() {
        return Make;
    }

    public String getModel() {
        return Model;
    }

    public Integer getYear() {
        return Year;
    }

    public Engine getEngine() {
        return Engine;
    }

    public List<Recall> getRecalls() {
        return Recalls;
    }

    /** One safety recall. */
    public static class Recall {
        private String CampaignNumber;
        private String Component;
        private String Summary;
        private String Consequence;
        private String Remedy;
        private String NotificationDate;

        public String getCampaignNumber() {
            return CampaignNumber;
        }

        public String getComponent() {
            return Component;
        }

        public String getSummary() {
            return Summary;
        }

        public String getConsequence() {
            return Consequence;
        }

        public String getRemedy() {
            return Remedy;
        }

        public String getNotificationDate() {
            return NotificationDate;
        }
    }
}
