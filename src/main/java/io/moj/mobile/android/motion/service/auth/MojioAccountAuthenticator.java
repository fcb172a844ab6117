/*
 * Implements the Android account authenticator for the app's single stored account, and only token
 * retrieval does real work; adding accounts, confirming, editing and updating credentials throw
 * UnsupportedOperationException. getAuthToken returns the cached auth token while its stored
 * expiry time lies in the future. Otherwise it reads the stored refresh token and calls the
 * refresh endpoint up to TOKEN_REFRESH_COUNT times, saving any new AccessToken through
 * AccountUtils. A refresh that fails on every attempt clears the primary-user preference. Expiry
 * is kept in the account's user data as an epoch-millisecond digit string under
 * KEY_EXPIRES_TIMESTAMP.
 */
package io.moj.mobile.android.motion.service.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import io.moj.java.sdk.auth.AccessToken;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.response.AuthResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.data.preferences.Preference;
import io.moj.mobile.android.motion.util.AccountUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import retrofit2.Response;

/**
 * A stub authenticator for what is essentially single-user app.
 */
public class MojioAccountAuthenticator extends AbstractAccountAuthenticator {
    private static final String TAG = MojioAccountAuthenticator.class.getSimpleName();

    /**
     * These user-data keys are stored on the account and are also read by MojioAuthenticator, so
     * renaming one orphans values that were already stored.
     */
    public static final String KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN";
    public static final String KEY_EXPIRES_TIMESTAMP = "KEY_EXPIRES_TIMESTAMP";
    public static final String KEY_ENVIRONMENT = "KEY_ENVIRONMENT";
    public static final String KEY_LOGIN_PHONE_NUMBER = "KEY_LOGIN_PHONE_NUMBER";

    public static final String KEY_DATABASE_KEY = "KEY_DATABASE_KEY";



    private Context context;

    /**
     * Package-private, so MojioAccountAuthenticatorService creates it.
     */
    MojioAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties is not supported
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String tokenType, String[] requiredFeatures, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    /**
     * The result bundle always holds the account name and type, and holds KEY_AUTHTOKEN and
     * KEY_EXPIRES_TIMESTAMP only when a usable token was found or refreshed. A refresh runs only
     * when the cached token is empty or expired and a refresh token is stored.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        final AccountManager accountManager = AccountManager.get(context);

        String authToken = accountManager.peekAuthToken(account, authTokenType);
        String expiresTimestampValue = accountManager.getUserData(account, KEY_EXPIRES_TIMESTAMP);
        // An empty or non-numeric stored value falls back to 0; this value reaches the bundle only
        // when the cached token is used.
        long expires = (!TextUtils.isEmpty(expiresTimestampValue) && TextUtils.isDigitsOnly(expiresTimestampValue)) ? Long.parseLong(expiresTimestampValue) : 0;

        // isExpired reads the same timestamp again, and a missing timestamp counts as expired, so
        // a cached token without one still goes down the refresh path.
        boolean hasActiveToken = !TextUtils.isEmpty(authToken) && !isExpired(account);

        // Refresh the token if it's expired
        String refreshToken = null;
        AccessToken result = null;
        // refreshToken stays null while the cached token is valid, which skips the whole refresh
        // block below.
        if (!hasActiveToken) {
            refreshToken = accountManager.getUserData(account, KEY_REFRESH_TOKEN);
        }
        if (!TextUtils.isEmpty(refreshToken)) {
            Log.i(TAG, "Access token expired, refreshing...");
            try {
                Response<AuthResponse> refreshResponse = null;
                // Retries only on an unsuccessful HTTP response; an IOException leaves the loop at
                // once through the catch.
                for (int i = 0; i < TOKEN_REFRESH_COUNT; i++) {
                    // Taken before the request, so the computed expiry lands early by the round
                    // trip; for example, a request at 1,000,000 ms with expires_in 3600 gives
                    // 1,000,000 + 3,600,000 = 4,600,000.
                    long requestTimestamp = System.currentTimeMillis();
                    refreshResponse = getApp().getMojioClient().auth().refresh("refresh_token",
                            refreshToken,
                            "YOUR_CLIENT_ID",
                            "YOUR_CLIENT_SECRET",
                            getApp().getDeviceIdProvider().getId()).execute();
                    if (refreshResponse.isSuccessful()) {
                        Event.APP_TOKEN_VERIFICATION_SUCCESS.track(context);
                        AuthResponse responseBody = refreshResponse.body();
                        // A null body still marks the token active, with a null token and an
                        // expiry equal to the request time.
                        authToken = responseBody != null ? responseBody.getAccessToken() : null;
                        expires = TimeUnit.SECONDS.toMillis(responseBody != null ? responseBody.getExpiresIn() : 0);
                        expires = requestTimestamp + expires;
                        result = new AccessToken(authToken,
                                responseBody != null ? responseBody.getRefreshToken() : null,
                                expires);
                        hasActiveToken = true;
                        break;
                    }
                }
                // Also reached after a successful attempt breaks out of the loop; only the
                // unsuccessful case logs out.
                if (!refreshResponse.isSuccessful()) {
                    Event.APP_TOKEN_VERIFICATION_FAILURE.track(context);
                    // We made maximum number of attempts and failed, this most likely means that token is invalid. It means we need to log-out
                    Log.d(TAG, "Removing User ID. This will prevent notifications from making server requests.");
                    // Clearing the primary user is the logout signal here; the account and its
                    // stored tokens stay in AccountManager.
                    Preference.PRIMARY_USER.setValue(context, null);
                }
            } catch (IOException e) {
                Event.APP_TOKEN_VERIFICATION_FAILURE.track(context);
                // A network error leaves the user in place, so a later call can try again.
                Log.e(TAG, "Error trying to refresh access token", e);
            }
        }
        // The new token, refresh token and expiry are saved together, tagged with the client's
        // current environment, before the bundle is returned.
        if (result != null) {
            AccountUtils.INSTANCE.storeAccessToken(context, account, result, getApp().getMojioClient().getEnvironment());
        }
        final Bundle resultBundle = new Bundle();
        resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // After a failed refresh no token key is returned, even if a stale token had been cached.
        if (hasActiveToken) {
            resultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            resultBundle.putLong(KEY_EXPIRES_TIMESTAMP, expires);
        }

        // Only the keys are logged so the auth token stays out of the log
        Log.d(TAG, "Returning authenticator result: " + resultBundle.keySet());

        return resultBundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return context.getString(R.string.authenticator_label);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Reports every requested feature as unsupported.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    private ReadWriteLock getReadWriteLock() {
        return getApp().getAuthenticator().getReadWriteLock();
    }

    private boolean isExpired(Account account) {
        return getExpiresIn(account) <= 0;
    }

    /**
     * Returns the milliseconds left until the stored expiry; the result is negative once that time
     * has passed, and 0 when the value is missing or non-numeric, which isExpired treats as
     * expired.
     */
    private long getExpiresIn(Account account) {
        final AccountManager accountManager = AccountManager.get(context);
        String expiresTimestampValue = accountManager.getUserData(account, KEY_EXPIRES_TIMESTAMP);
        return (!TextUtils.isEmpty(expiresTimestampValue) && TextUtils.isDigitsOnly(expiresTimestampValue)) ? Long.parseLong(expiresTimestampValue) - System.currentTimeMillis() : 0;
    }

    /**
     * Casts the application context, so the application class must be App.
     */
    private App getApp() {
        return ((App) context.getApplicationContext());
    }

    /**
     * Number of refresh attempts made in each getAuthToken call.
     */
    private static final int TOKEN_REFRESH_COUNT = 3;
}
