/*
 * Signs the user out on a background thread, then notifies listeners on the main thread.
 * doInBackground runs its steps in a fixed order: it unregisters the push observer, then cancels
 * pending client calls and waits a short time for them. Next it removes the accounts under the
 * authenticator's write lock and clears notifications. Then it logs out the authenticator and the
 * external identity provider, drops preferences marked for logout, deletes provider content, and
 * logs out of Intercom when analytics are enabled. onPostExecute then calls each registered
 * Callback and restarts the update service manager.
 */
package io.moj.mobile.android.motion.task

import android.accounts.AccountManager
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.app.NotificationManager
import android.content.Context
import android.os.AsyncTask
import io.intercom.android.sdk.Intercom
import io.moj.java.sdk.Resource
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.service.auth.MojioAuthenticator
import io.moj.mobile.android.motion.util.AccountUtils
import io.moj.mobile.android.motion.util.LocalTimeUtils
import java.io.IOException
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.android.ext.android.getKoin

class LogoutTask(context: Context, vararg callbacks: Callback) : AsyncTask<Void, Void, Void>() {

    /**
     * Filled from the constructor's varargs and by appendCallback; only callbacks present when
     * onPostExecute runs are notified, in the order they were added.
     */
    private val callbacks = ArrayList<Callback>()
    private val app: App = context.applicationContext as App

    companion object {
        private val TAG = LogoutTask::class.java.simpleName
        /**
         * Poll interval and total wait for the cancel loop below: with 150 ms sleeps and a 2000 ms
         * limit, the loop gives up after about 14 polls even if calls remain.
         */
        private var CANCEL_SLEEP_MS = 150L
        private var CANCEL_SLEEP_THRESHOLD_MS = 2000L
    }

    init {
        @Suppress("LoopToCallChain")
        for (i in callbacks.indices) {
            this.callbacks.add(callbacks[i])
        }
    }

    override fun doInBackground(vararg voids: Void?): Void? {
        //Unregister push notifications.
        try {
            val mojioClient = app.getKoin().get<MojioClient>()
            // execute() blocks this background thread; only IOException is caught, so logout
            // continues past a network failure here.
            mojioClient.push().deleteObserver(Resource.ACTIVITIES.path, "activities-all").execute()
        } catch (e: IOException) {
            Log.e(TAG, "IOException while unregistering notifications from vehicle platform", e)
        }

        // Cancel all pending requests and wait a limited time for them to finish.
        val mojioClient = app.getKoin().get<MojioClient>()
        mojioClient.cancelAll()

        // The deadline is fixed once here and checked on each pass, so a call that never finishes
        // delays logout by about two seconds rather than indefinitely.
        val cancelSleepExpire = LocalTimeUtils.getCurrentLocalTime(app.baseContext).plus(CANCEL_SLEEP_THRESHOLD_MS)
        while (app.getKoin().get<MojioClient>().pendingCallCount > 0) {
            if (LocalTimeUtils.getCurrentLocalTime(app.baseContext) > cancelSleepExpire)
                break

            val count = app.getKoin().get<MojioClient>().pendingCallCount
            Log.v(TAG, "Waiting for all outstanding calls to be cancelled ($count remaining)...")
            try {
                Thread.sleep(CANCEL_SLEEP_MS)
            } catch (ex: InterruptedException) {
                // Ignored; keep waiting
            }

        }

        val authenticator = app.getKoin().get<MojioAuthenticator>()
        val readWriteLock = authenticator.readWriteLock
        // Holding the write lock makes anything waiting on the authenticator's read lock block
        // until every account has been removed.
        readWriteLock.writeLock().lock()
        try {
            //remove the account from the account manager
            val accountManager = AccountManager.get(app)
            val accounts = accountManager.getAccountsByType(AccountUtils.getMojioAccountType(app))
            if (accounts.isNotEmpty()) {
                for (account in accounts) {
                    @SuppressWarnings("deprecation") //The method has a new replacement
                    val accountManagerFuture = accountManager.removeAccount(account, null, null)
                    try {
                        // Reading result blocks until the removal finishes; failures are logged
                        // per account, so the remaining accounts are still removed.
                        accountManagerFuture?.result
                    } catch (e: OperationCanceledException) {
                        Log.e(TAG, "Error getting AccountManager.removeAccount() future", e)
                    } catch (e: IOException) {
                        Log.e(TAG, "Error getting AccountManager.removeAccount() future", e)
                    } catch (e: AuthenticatorException) {
                        Log.e(TAG, "Error getting AccountManager.removeAccount() future", e)
                    }

                }
            }
        } finally {
            readWriteLock.writeLock().unlock()
        }

        //notifications
        val mNotificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancelAll()

        authenticator.logout()

        app.externalIdentityProvider.logout()

        // Null checks are explicitly omitted here - if it's an error then I want to FAIL.
        val prefs = Preference.getPrefs(app)!!
        val e = prefs.edit()
        // A key is removed when it contains any clearOnLogout preference's key as a substring, so
        // a stored key such as "x_token" is cleared when "token" is marked.
        Preference.getPrefs(app)?.all?.keys?.toList()?.forEach { prefKey ->
            for (logoutPref in Preference.values().filter { it.clearOnLogout }) {
                if (prefKey.contains(logoutPref.key)) {
                    e.remove(prefKey)
                    break
                }
            }
        }
        e.apply()
        // No selection is passed, so the provider is asked to delete everything under that URI.
        app.getKoin().get<ProviderCompartment>().delete(ContentUri.forProvider(), null, null)

        // Log out of Intercom
        if (app.resources != null && app.resources.getBoolean(R.bool.analytics_enabled)) {
            try {
                Intercom.client().logout()
            } catch (e: Exception) {
                Log.e(TAG, "Error logging out from Intercom", e)
            }

        }

        return null
    }

    /**
     * Runs on the main thread after doInBackground returns.
     */
    override fun onPostExecute(nothing: Void?) {
        for (callback in callbacks) {
            callback.onLogout()
        }
        // Skipped when updateServiceManager is null.
        app.updateServiceManager?.restart()
    }

    fun appendCallback(callback: Callback) {
        callbacks.add(callback)
    }

    interface Callback {
        fun onLogout()
    }
}
