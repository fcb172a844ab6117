package io.moj.mobile.android.motion.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.moj.mobile.module.utility.android.os.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's typed preferences, all kept in the default SharedPreferences. Each constant owns one
 * key; those marked clearOnLogout belong to the signed-in user and are removed by LogoutTask,
 * which drops every stored key that contains such a key.
 */
public enum Preference {
    ENVIRONMENT("pref_environment", false),
    ENVIRONMENT_URL_IDENTITY("pref_environment_url_identity", false),
    ENVIRONMENT_URL_V1_API("pref_environment_url_v1_api", false),
    ENVIRONMENT_URL_LEGACY_API("pref_environment_url_legacy_api", false),
    ENVIRONMENT_URL_SF_API("pref_environment_url_sf_api", false),
    ENVIRONMENT_URL_PUSH("pref_environment_url_push", false),
    ENVIRONMENT_URL_SERVICE("pref_environment_url_service", false),
    ENVIRONMENT_URL_WEBSOCKET("pref_environment_url_websocket", false),
    ENVIRONMENT_URL_IMAGE("pref_environment_url_image", false),
    DEVICE_ID("pref_device_id", false),
    FCM_INSTANCE_ID("pref_fcm_instance_id", false),
    MEASUREMENT_UNIT("pref_measurement_unit", false),
    SHOW_DEBUG_INFO("pref_show_debug_info", false),
    HIDE_SELECTED_DEBUG_INFO("pref_hide_selected_debug_info", false),
    SHOW_ONBOARDING_TUTORIAL("pref_show_onboarding_tutorial", false),
    SAVED_APP_VERSION("pref_saved_app_version", false),
    PRIMARY_USER("pref_primary_user", true),
    USER_EMAIL("pref_user_email", true),
    USER_CREATED_ON_TIME("pref_user_created_on_time", true),
    SELECTED_ASSET("pref_selected_asset", true),
    SESSION_START_TIME("pref_session_start_time", true),
    SOUND_VEHICLE_SETTINGS("pref_sound_vehicle_settings", true),
    SOUND_GEOFENCE_SETTINGS("pref_sound_geofence_settings", true),
    VEHICLE_STATUS("pref_vehicle_status", true),
    CONNECTED_DEVICES_COUNT("pref_connected_devices_count", true),
    SHOW_VEHICLE_SCAN_FULL_SCREEN_ANIMATION("pref_show_vehicle_scan_full_screen_animation", true),
    SHOW_SOS_CARD("pref_show_sos_card", true),
    SHOW_BUSINESS_CARD("pref_show_business_card", true),
    SHOW_GLOVEBOX_AUTHENTICATION("pref_show_glovebox_authentication", true),
    FUEL_MISSING_IMAGE_FLOW_NEW_USER_SHOW("pref_fuel_missing_image_flow_new_user_show", true),
    DONT_SHOW_LOCATION_SERVICE_AGAIN("pref_dont_show_location_service_again", true),
    RECALLS_READ_TIMESTAMP("pref_recalls_read_timestamp", true),
    GAS_STATIONS_HISTORY("pref_gas_stations_history", true),
    PARKING_SEARCH_HISTORY("pref_parking_search_history", true);

    /** Separates a list preference's key from its entries. */
    private static final String LIST_SEPARATOR = ".";

    private final String key;
    public final boolean clearOnLogout;

    Preference(String key, boolean clearOnLogout) {
        this.key = key;
        this.clearOnLogout = clearOnLogout;
    }

    public String getKey() {
        return key;
    }

    /** The default SharedPreferences, or null without a context. */
    public static SharedPreferences getPrefs(Context context) {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getValue(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs == null ? null : prefs.getString(key, null);
    }

    public boolean getBooleanValue(Context context, boolean defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    public long getLongValue(Context context) {
        return getLongValue(context, 0L);
    }

    public long getLongValue(Context context, long defaultValue) {
        return getLongValue(context, defaultValue, "");
    }

    /** A long kept per item: the suffix (a VIN, an id...) is appended to the key. */
    public long getLongValue(Context context, long defaultValue, String suffix) {
        SharedPreferences prefs = getPrefs(context);
        return prefs == null ? defaultValue : prefs.getLong(key + (suffix == null ? "" : suffix), defaultValue);
    }

    public int getIntValue(Context context, int defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
    }

    /** A null value removes the preference. */
    public void setValue(Context context, String value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) {
            return;
        }
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public void setValue(Context context, boolean value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public void setValue(Context context, long value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    /** A long kept per item, as getLongValue(context, defaultValue, suffix) reads it. */
    public void setValue(Context context, long value, String suffix) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            prefs.edit().putLong(key + (suffix == null ? "" : suffix), value).apply();
        }
    }

    public void setValue(Context context, int value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    /**
     * Adds an entry to the list kept under this key: each entry has its own key ("key.value"), and
     * its stored value is "index.value". {@link #getListWithPrefix} returns the stored values.
     */
    public void setValue(Context context, int index, String value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null && value != null) {
            prefs.edit().putString(key + LIST_SEPARATOR + value, index + LIST_SEPARATOR + value).apply();
        }
    }

    /**
     * Marks the onboarding tutorial as seen for this version of the app (DeviceUtils.shouldShowTutorial
     * compares the saved version with the running one).
     */
    public static void tutorialIsShown(Context context) {
        SHOW_ONBOARDING_TUTORIAL.setValue(context, false);
        SAVED_APP_VERSION.setValue(context, DeviceUtils.INSTANCE.getAppVersion(context));
    }

    /**
     * The stored values of the list entries under a key (see {@link #setValue(Context, int, String)}),
     * in key order. Empty without a context.
     */
    public static List<String> getListWithPrefix(Context context, String prefix) {
        List<String> list = new ArrayList<>();
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null || prefix == null) {
            return list;
        }
        Map<String, Object> sorted = new TreeMap<>(prefs.getAll());
        for (Map.Entry<String, ?> entry : sorted.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                list.add((String) entry.getValue());
            }
        }
        return list;
    }

    /** Removes every preference whose key starts with the prefix. */
    public static void clearListWithPrefix(Context context, String prefix) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null || prefix == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
