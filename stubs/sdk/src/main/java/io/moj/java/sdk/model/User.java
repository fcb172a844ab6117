// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model;

import java.util.List;

import io.moj.java.sdk.model.values.Email;
import io.moj.java.sdk.model.values.PhoneNumber;

/** A user account. CreatedOn is epoch millis. */
public class User implements MojioObject {
    /** Row id of the app's local database; not part of the API. */
    private Long _id;
    private String Id;
    private String UserName;
    private String FirstName;
    private String LastName;
    private List<Email> Emails;
    private PhoneNumber[] PhoneNumbers;
    private Long CreatedOn;

    @Override
    public String getId() {
        return Id;
    }

    public String getUserName() {
        return UserName;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String value) {
        this.FirstName = value;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String value) {
        this.LastName = value;
    }

    public List<Email> getEmails() {
        return Emails;
    }

    public void setEmails(List<Email> value) {
        this.Emails = value;
    }

    public PhoneNumber[] getPhoneNumbers() {
        return PhoneNumbers;
    }

    public Long getCreatedOn() {
        return CreatedOn;
    }
}
