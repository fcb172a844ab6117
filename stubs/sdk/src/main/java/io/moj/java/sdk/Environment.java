// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

/**
 * Where the backend lives. URLs carry no trailing slash; versioned ones end in the version
 * (e.g. "https://host/v2"). The client adds the slash itself.
 */
public interface Environment {
    /** Origin of the accounts (OAuth 2.0) server. */
    String getAccountsUrl();

    /** Web page where a user resets a password. */
    String getPasswordRecoveryUrl();

    /** The REST API of the default version. */
    String getApiUrl();

    String getApiUrl(int version);

    /** The push (observer) API of the default version. */
    String getPushUrl();

    String getPushUrl(int version);

    /** The user web portal. */
    String getMyMojioUrl();

    /** Short name of the environment used in host names ("" for production). */
    String getPrefix();

    /** The web socket API (ws:// or wss://) of the default version. */
    String getWsUrl();

    String getWsUrl(int version);
}
