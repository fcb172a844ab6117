// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

/** The backend environments; CUSTOM, whose URLs are configured by the user, comes last. */
public enum MojioEnvironment {
    PROD(""),
    PREPROD("preprod"),
    STAGING("staging"),
    DEVELOP("develop"),
    CUSTOM("custom");

    private final String prefix;

    MojioEnvironment(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
