// Stands in for Apptentive (com.apptentive:apptentive-android 5.7.1, served, with the API the app calls).
// Registering makes the real SDK fetch a conversation from Apptentive's servers, which are not to be
// had here (the app sets no other base URL), and it needs play-services-base, whose gms classes
// stubs/gms stands in for. A plain stand-in for what ApptentiveManager and SettingsAccountFragment
// call (and FeedbackFragment, which sends the user's feedback as a conversation message); what it
// is told is kept in memory for a run to read.
package com.apptentive.android.sdk;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the configuration it was registered with, the custom person data and the engaged events.
 * Events engaged before register are dropped; logout clears the person data.
 */
public class Apptentive {
    /** The events engaged since register, in order. */
    public static final List<String> ENGAGED_EVENTS = Collections.synchronizedList(new ArrayList<String>());
    /** The custom data of the person, by key. */
    public static final Map<String, Object> CUSTOM_PERSON_DATA =
            Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** The texts sent with sendAttachmentText since register, in order. */
    public static final List<String> SENT_TEXTS = Collections.synchronizedList(new ArrayList<String>());

    private static volatile ApptentiveConfiguration configuration;
    private static volatile int logouts;

    public static void register(Application application, ApptentiveConfiguration apptentiveConfiguration) {
        if (application == null) {
            throw new IllegalArgumentException("Application is null");
        }
        if (apptentiveConfiguration == null) {
            throw new IllegalArgumentException("Apptentive configuration is null");
        }
        configuration = apptentiveConfiguration;
    }

    public static void addCustomPersonData(String key, String value) {
        CUSTOM_PERSON_DATA.put(key, value);
    }

    public static void addCustomPersonData(String key, Number value) {
        CUSTOM_PERSON_DATA.put(key, value);
    }

    public static synchronized void engage(Context context, String event) {
        if (configuration != null) {
            ENGAGED_EVENTS.add(event);
        }
    }

    /**
     * Sends a text message to the person's conversation (not shown in their Message Center). Texts
     * sent before register are dropped, as events are.
     */
    public static synchronized void sendAttachmentText(String text) {
        if (configuration != null && text != null) {
            SENT_TEXTS.add(text);
        }
    }

    public static synchronized void logout() {
        CUSTOM_PERSON_DATA.clear();
        logouts++;
    }

    /** The configuration given to register, or null (for a run to read). */
    public static ApptentiveConfiguration getConfiguration() {
        return configuration;
    }

    /** How many times logout was called (for a run to read). */
    public static int getLogouts() {
        return logouts;
    }
}
