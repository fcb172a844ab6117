package io.moj.mobile.android.motion.data.model;

/**
 * One entry of the user's key/value storage on the server, kept in the app's database. Its Id
 * column is the storage key (e.g. "Motion.Vehicles"), so it is found by key.
 */
public class Storage {

    public Long _id;
    private String Id;
    private String Value;

    public Storage() {
    }

    public Storage(String key, String value) {
        this.Id = key;
        this.Value = value;
    }

    public String getId() {
        return Id;
    }

    public String getKey() {
        return Id;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        this.Value = value;
    }
}
