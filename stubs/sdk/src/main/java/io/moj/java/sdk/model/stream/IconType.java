// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.stream;

/** Icons of activities. */
public enum IconType {
    ALERT, WARNING;

    /** The icon whose name matches key, ignoring case ("alert"); null for null or an unknown key. */
    public static IconType fromKey(String key) {
        if (key == null) return null;
        for (IconType type : values()) {
            if (type.name().equalsIgnoreCase(key.trim())) return type;
        }
        return null;
    }
}
