// Stands in for Apptentive (com.apptentive:apptentive-android 5.7.1, served, with the API the app calls).
// Registering makes the real SDK fetch a conversation from Apptentive's servers, which are not to be
// had here (the app sets no other base URL), and it needs play-services-base, whose gms classes
// stubs/gms stands in for. A plain stand-in for what ApptentiveManager and SettingsAccountFragment
// call; what it is told is kept in memory for a run to read.
package com.apptentive.android.sdk;

/** The app's Apptentive key and signature, and whether storage is encrypted. */
public class ApptentiveConfiguration {
    private final String apptentiveKey;
    private final String apptentiveSignature;
    private boolean shouldEncryptStorage;

    public ApptentiveConfiguration(String apptentiveKey, String apptentiveSignature) {
        this.apptentiveKey = apptentiveKey;
        this.apptentiveSignature = apptentiveSignature;
    }

    public String getApptentiveKey() {
        return apptentiveKey;
    }

    public String getApptentiveSignature() {
        return apptentiveSignature;
    }

    public void setShouldEncryptStorage(boolean shouldEncryptStorage) {
        this.shouldEncryptStorage = shouldEncryptStorage;
    }

    public boolean shouldEncryptStorage() {
        return shouldEncryptStorage;
    }
}
