/*
 * Implements the SDK Authenticator on top of Android AccountManager. It tracks one account of the
 * app's account type, plus a temporary token used before that account exists. After login,
 * setAccessToken keeps the token in tempToken while no account is loaded; setUser then creates the
 * account, moves the token into it and clears tempToken. getAccessToken prefers tempToken and
 * otherwise asks AccountManager, which calls MojioAccountAuthenticator.getAuthToken and may
 * refresh the token. All field access is guarded by one ReentrantReadWriteLock, and account-change
 * broadcasts from the system reload the account.
 */
package io.moj.mobile.android.motion.service.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Patterns;

import io.moj.java.sdk.Environment;
import io.moj.java.sdk.auth.AccessToken;
import io.moj.java.sdk.auth.Authenticator;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.User;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.preferences.Preference;
import io.moj.mobile.android.motion.util.AccountUtils;
import io.moj.mobile.android.motion.util.EnvironmentUtils;
import io.moj.mobile.module.utility.android.mojio.UserUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The sole purpose of this class is to abstract the way authentication
 * is performed, so that Authenticator.java does not depend on Android.
 */
public class MojioAuthenticator extends BroadcastReceiver implements Authenticator {

    private static final String TAG = MojioAuthenticator.class.getSimpleName();
    /**
     * The system sends this broadcast when accounts are added or removed; the constructor
     * registers for it.
     */
    private static final IntentFilter INTENT_FILTER_ACCOUNTS_CHANGED
            = new IntentFilter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);

    /**
     * Reentrant, so methods that already hold the write lock can call setDatabaseKey, which takes
     * the lock again.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private Context context;
    /**
     * Tags stored tokens and is compared in getAccessToken; when null, that comparison is skipped.
     */
    private io.moj.java.sdk.Environment environment;

    /** When (loaded) account doesn't exist, this token will be
     *  stored as tempToken and later be saved when the user is set.
     */
    private AccessToken tempToken;
    /** If account is set to null, and tempToken is not, it means
     *  the user is not logged in.
     */
    private Account account;

    public MojioAuthenticator(Context context, Environment environment) {
        // Uses the application context so the receiver registration does not depend on the
        // caller's context lifetime.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(this, INTENT_FILTER_ACCOUNTS_CHANGED);
        this.environment = environment;
        // Picks up an existing account at creation; without this call, account stays null until
        // the first broadcast arrives.
        loadAccount();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())) {
            Log.d(TAG, "onReceive(" + intent.getAction() + ")");
            // reload
            loadAccount();
        }
    }

    @Override
    public void invalidateAccessToken(AccessToken accessToken) {
        Log.d(TAG, "invalidateAccessToken(" + accessToken + ")");

        // The lock is taken before the null check, so the early return has to unlock by hand.
        lock.writeLock().lock();

        if (accessToken == null) {
            lock.writeLock().unlock();
            return;
        }

        try {
            if (tempToken != null) {
                // Invalidate temp token if it's the same
                if (accessToken.equals(tempToken)) {
                    tempToken = null;
                }
            }

            final String mojioAccountType = AccountUtils.INSTANCE.getMojioAccountType(context);
            // The token is always invalidated in AccountManager as well, so the next getAuthToken
            // finds no cached token and goes down the refresh path.
            AccountManager.get(context).invalidateAuthToken(
                    mojioAccountType,
                    accessToken.getAccessToken()
            );
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public AccessToken getAccessToken() {
        // Takes the write lock, so only one caller at a time waits on blockingGetAuthToken.
        lock.writeLock().lock();
        try {
            if (tempToken != null) {
                return tempToken;
            }

            if (account != null) {
                try {
                    final AccountManager accountManager = AccountManager.get(context);
                    final String mojioAccountType = AccountUtils.INSTANCE.getMojioAccountType(context);
                    // Blocks until the authenticator answers, so this must not run on the main
                    // thread; passing false means no failure notification is shown. The token can
                    // be null if the returned bundle had none.
                    String authToken = accountManager.blockingGetAuthToken(
                            account,
                            mojioAccountType,
                            false
                    );

                    String expiresStr = accountManager.getUserData(account, MojioAccountAuthenticator.KEY_EXPIRES_TIMESTAMP);
                    // A missing expiry becomes 0.
                    long expires = TextUtils.isEmpty(expiresStr) ? 0 : Long.parseLong(expiresStr);

                    String environmentKey = accountManager.getUserData(account, MojioAccountAuthenticator.KEY_ENVIRONMENT);
                    Environment environment = EnvironmentUtils.INSTANCE.fromKey(context, environmentKey);

                    // The stored token is returned when either environment is unknown or when both
                    // API URLs match; a token stored for a different API URL than the configured
                    // one gets a warning and a null result.
                    if ((environment == null || environment.getApiUrl() == null) ||
                            (this.environment == null) ||
                            environment.getApiUrl().equals(this.environment.getApiUrl())) {
                        return new AccessToken(authToken, expires);
                    } else {
                        Log.w(TAG, "Stored token for " + environment + ", expecting "
                                + this.environment + ". Invalidating...");
                    }
                } catch (IOException | OperationCanceledException
                        | AuthenticatorException e) {
                    Log.e(TAG, "Error getting auth token for signing request", e);
                }
            }
            // Null means no usable token: there is no account, the lookup failed, or the
            // environments did not match.
            return null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void setAccessToken(AccessToken accessToken) {
        Log.d(TAG, "setAccessToken(" + accessToken + ")");

        lock.writeLock().lock();
        try {
            // With an account present, the token goes straight to AccountManager. The database key
            // is cleared first because it is derived from the access token in storeAccount.
            if (account != null) {
                // Clearing cached/estimated database key.
                setDatabaseKey(null);
                AccountUtils.INSTANCE.storeAccessToken(context, account, accessToken, environment);
            } else {
                // Before setUser there is no account, so the token waits here.
                tempToken = accessToken;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public ReadWriteLock getReadWriteLock() {
        return lock;
    }

    /**
     * Creates the account only while a temp token is pending; with nothing pending, including on a
     * second call, it does nothing.
     */
    public void setUser(User user, String phoneNumber) {
        Log.d(TAG, "setUser(" + user + ")");

        lock.writeLock().lock();
        try {
            if (tempToken != null) {
                storeAccount(tempToken, user, phoneNumber);

                // Done with temp token
                tempToken = null;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        lock.writeLock().lock();
        try {
            if (account != null) {
                final AccountManager accountManager = AccountManager.get(context);

                // A null number leaves any stored number unchanged.
                if (phoneNumber != null) {
                    accountManager.setUserData(account,
                            MojioAccountAuthenticator.KEY_LOGIN_PHONE_NUMBER,
                            phoneNumber);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public String getPhoneNumber() {
        lock.readLock().lock();
        try {
            return account != null ? AccountManager.get(context).getUserData(
                    account,
                    MojioAccountAuthenticator.KEY_LOGIN_PHONE_NUMBER)
                    : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getDatabaseKey() {
        lock.readLock().lock();
        try {
            return account != null ? AccountUtils.INSTANCE.getDatabaseKey(context, account)
                    : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setDatabaseKey(String key) {
        lock.writeLock().lock();
        try {
            if (account != null) {
                AccountUtils.INSTANCE.storeDatabaseKey(context, account, key);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public Set<String> getEmails() {
        lock.readLock().lock();
        try {
            Set<String> emails = new HashSet<>();
            AccountManager accountManager = AccountManager.get(context);
            // Scans every account the app can see, not only this app's type, and keeps the names
            // that match the email pattern; the set removes duplicates.
            for (Account account : accountManager.getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    emails.add(account.name);
                }
            }
            return emails;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void logout() {
        lock.writeLock().lock();
        try {
            // The database key is cleared while account is still set, because setDatabaseKey does
            // nothing once account is null. The AccountManager account itself is not removed here.
            setDatabaseKey(null);
            account = null;
            tempToken = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void loadAccount() {
        lock.writeLock().lock();
        try {
            final String mojioAccountType = AccountUtils.INSTANCE.getMojioAccountType(context);
            Account[] accounts = AccountManager.get(context)
                    .getAccountsByType(mojioAccountType);
            // With no account of this type, the primary-user preference is cleared as well.
            if (accounts.length <= 0) {
                account = null;
                // No need to have a user ID if there is no account.
                // User ID could be in a state where it gets out of sync with account
                // and it is clear at this point that user isn't logged in.
                Preference.PRIMARY_USER.setValue(context, null);
            } else {
                // Only the first account of the type is used.
                account = accounts[0];
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The account name falls back in order: default email, then username, then first verified
     * phone number, then a localized anonymous name built from the app name.
     */
    private void storeAccount(AccessToken accessToken, User user, String phoneNumber) {
        Log.d(TAG, "storeAccount(" +  accessToken + ", " + user + ")");

        // Create account
        String email = UserUtils.INSTANCE.getDefaultEmail(user);
        final String mojioAccountType = AccountUtils.INSTANCE.getMojioAccountType(context);
        if (email == null) {
            if (!TextUtils.isEmpty(user.getUserName())) {
                email = user.getUserName();
            } else {
                email = UserUtils.INSTANCE.getFirstVerifiedPhoneNumber(user);
            }
        }
        if (email == null) {
            email = context.getString(R.string.anonymous_user, context.getString(R.string.app_name));
        }
        this.account = new Account(email, mojioAccountType);
        // Creates the account with no password and no user data; if an account with this name and
        // type already exists, the call returns false and the writes below go to that existing
        // account.
        AccountManager.get(context).addAccountExplicitly(account, null, null);

        if (phoneNumber != null) {
            AccountManager.get(context)
                    .setUserData(account,
                            MojioAccountAuthenticator.KEY_LOGIN_PHONE_NUMBER,
                            phoneNumber);
        }

        // Set initial database key (estimate)
        setDatabaseKey(accessToken.getAccessToken());

        // Stored once the account exists, using the environment passed at construction.
        AccountUtils.INSTANCE.storeAccessToken(context,
                account, accessToken, environment);
    }

}
