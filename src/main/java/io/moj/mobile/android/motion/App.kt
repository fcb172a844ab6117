/*
 * The application class sets up crash reporting, leak detection, optional Intercom analytics,
 * SQLCipher, Joda time, the backend environment and the Koin graph at startup, then registers
 * itself for activity lifecycle callbacks. Those callbacks count started activities to tell
 * foreground from background, start and stop the update service manager at the edges, and attach
 * or detach each activity. Access-token expiry becomes a session-expired broadcast in the
 * foreground and a logout in the background. Switching environment persists the key, restarts Koin
 * and rebinds the expiry listener. Logouts share a single running LogoutTask, and later callers'
 * callbacks are appended to it.
 */
package io.moj.mobile.android.motion

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.polidea.rxandroidble2.RxBleClient
import com.squareup.leakcanary.LeakCanary
import com.squareup.picasso.Picasso
import io.fabric.sdk.android.Fabric
import io.intercom.android.sdk.Intercom
import io.moj.java.sdk.auth.DeviceIdProvider
import io.moj.java.sdk.auth.OnAccessTokenExpiredListener
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.data.DataPersistenceManager
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.UpdateServiceManager
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment
import io.moj.mobile.android.motion.data.model.initDefaultMeasurementUnit
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.di.getModules
import io.moj.mobile.android.motion.event.LocalEvent
import io.moj.mobile.android.motion.event.LocalEventManager
import io.moj.mobile.android.motion.helper.ApptentiveManager
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.helper.PermissionManager
import io.moj.mobile.android.motion.logging.CrashlyticsLogger
import io.moj.mobile.android.motion.service.auth.MojioAuthenticator
import io.moj.mobile.android.motion.task.LogoutTask
import io.moj.mobile.android.motion.ui.featureNavigation.ExternalIdentityProvider
import io.moj.mobile.android.motion.ui.login.extAuth.ExtIdentityProvider
import io.moj.mobile.android.motion.util.EnvironmentUtils
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.android.motion.util.NotificationUtils
import io.moj.mobile.android.motion.util.getDataOneApiUrl
import io.moj.mobile.android.motion.util.getFuelApiUrl
import io.moj.mobile.android.motion.util.getOpisApiUrl
import io.moj.mobile.android.motion.util.imagesApiUrl
import io.moj.mobile.android.motion.util.servicesApiUrl
import io.moj.mobile.android.motion.util.xMojioApiUrl
import java.io.File
import net.danlew.android.joda.JodaTimeAndroid
import net.sqlcipher.database.SQLiteDatabase
import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.CupboardFactory
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * The class is its own lifecycle listener, token-expiry listener and LogoutTask callback, so
 * onLogout is what clears logoutTask once a logout finishes.
 */
class App : MultiDexApplication(), Application.ActivityLifecycleCallbacks,
    OnAccessTokenExpiredListener, LogoutTask.Callback {

    /**
     * `by inject()` resolves lazily on first access, so this helper can only be touched after
     * startKoin has run inside initEnvironment.
     */
    private val googleApiClientHelper: GoogleApiClientHelper by inject()

    @Deprecated("Replace w/ interacting through DI directly")
    val googleApiHelper: GoogleApiClientHelper
        get() = googleApiClientHelper

    /**
     * Number of activities started but not yet stopped; a value above zero is treated as the app
     * being in the foreground.
     */
    private var activityCount: Int = 0

    /**
     * Non-null while a logout is running; it is set in doLogout and reset in onLogout.
     */
    private var logoutTask: LogoutTask? = null

    lateinit var externalIdentityProvider: ExtIdentityProvider

    /**
     * Assigned once in onCreate; the lifecycle callbacks that use it only fire after registration
     * at the end of onCreate.
     */
    lateinit var updateServiceManager: UpdateServiceManager
        private set

    override fun onCreate() {
        // The theme is set before super.onCreate so it is in place before anything else
        // initializes.
        setTheme(R.style.BrandTheme_Branded)
        super.onCreate()
        // One-time removal of cached Google Maps data files
        try {
            val prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE)
            // The stored flag makes this a one-shot cleanup: File.delete returns false instead of
            // throwing for a missing file, so the flag is written even when none of the three
            // files exist, and later launches skip the block.
            if (!prefs.contains("fixed")) {
                File(filesDir, "ZoomTables.data").delete()
                File(filesDir, "SavedClientParameters.data.cs").delete()
                File(filesDir, "DATA_ServerControlledParametersManager.data.v1.$packageName").delete()
                prefs.edit().putBoolean("fixed", true).apply()
            }
        } catch (onCreateException: Exception) {
        }

        // Returning here means nothing below runs in the analyzer process, so Koin is never
        // started and no lifecycle callbacks are registered there.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }
        LeakCanary.install(this)

        externalIdentityProvider = ExternalIdentityProvider(this).newProvider()
        externalIdentityProvider.init()

        // Crashlytics is started before the logger is appended, so later Log calls also reach the
        // Crashlytics logger.
        Fabric.with(this, Crashlytics())
        Log.append(CrashlyticsLogger())

        // Initialize Intercom
        if (resources?.getBoolean(R.bool.analytics_enabled) == true) {
            Intercom.initialize(
                this,
                getString(R.string.intercom_client_id),
                getString(R.string.intercom_client_secret)
            )
        }

        // Native SQLCipher libraries must be loaded before any encrypted database is opened.
        initSqlCipher()
        JodaTimeAndroid.init(this)

        // The stored key is read and resolved into an environment; initEnvironment writes that
        // environment's key back, so the preference ends up holding the resolved key.
        val e = EnvironmentUtils.fromKey(this, Preference.ENVIRONMENT.getValue(this))
        initEnvironment(EnvironmentUtils.resolve(this, e))

        initDefaultMeasurementUnit(this)

        // This runs after initEnvironment because the lazy injection needs a started Koin context.
        googleApiClientHelper.connect()

        updateServiceManager = UpdateServiceManager(this)

        NotificationUtils.setupChannels(this)

        FirebaseApp.initializeApp(this)

        // Registered last, so no callback can run before updateServiceManager is assigned.
        registerActivityLifecycleCallbacks(this)
    }

    override fun onAccessTokenExpired() {
        // If the app is in the foreground, broadcast the session expiry
        // Otherwise just log the user out
        if (activityCount > 0) {
            LocalEventManager.broadcast(this, LocalEvent.SESSION_EXPIRED)
        } else {
            logout(null)
        }
    }

    override fun onLogout() {
        logoutTask = null
    }

    fun getDataManager(): Cupboard = CupboardFactory.cupboard()

    /**
     * Public entry for switching backend at runtime; it goes through the same steps as startup,
     * including a full Koin restart.
     */
    fun setEnvironment(environment: BrandedMojioEnvironment) {
        initEnvironment(environment)
    }

    fun logout(callback: LogoutTask.Callback?) {
        doLogout(callback)
    }

    /**
     * An UnsatisfiedLinkError is rethrown only when the VM reports itself as Dalvik; under any
     * other VM name the error is swallowed and startup continues.
     */
    private fun initSqlCipher() {
        try {
            SQLiteDatabase.loadLibs(this)
        } catch (err: UnsatisfiedLinkError) {
            val vmName = System.getProperty("java.vm.name")
            if ("Dalvik" == vmName) { // Only rethrow when running on Dalvik
                throw err
            }
        }
    }

    private fun initEnvironment(environment: BrandedMojioEnvironment) {
        val ctx: Context = this
        // The key is saved first so the next onCreate restores this same environment.
        Preference.ENVIRONMENT.setValue(ctx, EnvironmentUtils.getKey(environment))
        Log.d(TAG, "Accounts URL: " + environment.accountsUrl)
        Log.d(TAG, "API URL: " + environment.apiUrl)
        Log.d(TAG, "Push URL: " + environment.pushUrl)
        Log.d(TAG, "Services API URL: " + environment.servicesApiUrl(ctx))
        Log.d(TAG, "SOS API URL: " + environment.xMojioApiUrl(ctx))
        Log.d(TAG, "Image server URL: " + environment.imagesApiUrl(ctx))
        Log.d(TAG, "V3 API URL: " + environment.xMojioApiUrl(ctx))
        Log.d(TAG, "DataOne API URL: " + environment.getDataOneApiUrl())
        Log.d(TAG, "Fuel API URL: " + environment.getFuelApiUrl())
        Log.d(TAG, "Opis API URL: " + environment.getOpisApiUrl())

        // startKoin fails on an already started global context, so the old graph is stopped first;
        // on the first call from onCreate there is nothing to stop.
        stopKoin()
        startKoin {
            androidContext(applicationContext)
            // Modules can read the chosen environment as the Koin property "environment_property".
            properties(mapOf("environment_property" to environment))
            modules(getModules())
        }

        // Set the listener for access token expired
        getKoin().get<MojioClient>().setOnAccessTokenExpiredListener(this)
    }

    /**
     * Synchronizing on the App instance keeps two callers from both seeing a null logoutTask and
     * starting two tasks.
     */
    @Synchronized
    private fun doLogout(callback: LogoutTask.Callback?) {
        // Example: logout(cbA) starts a task with cbA; logout(cbB) before onLogout only appends
        // cbB; logout(null) while a task is running does nothing.
        if (logoutTask == null) {
            Log.d(TAG, "Starting new LogoutTask...")
            // App is passed as the context and as the task's own callback, so onLogout always
            // fires; the caller's callback, if any, is added alongside it.
            logoutTask = if (callback != null) LogoutTask(this, this, callback) else LogoutTask(this, this)
            logoutTask!!.execute()
        } else if (callback != null) {
            Log.d(TAG, "Appending callback to already started LogoutTask...")
            logoutTask!!.appendCallback(callback)
        }
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity?) {
        // The pre-increment makes the 0→1 transition mark the first started activity: the session
        // start time is recorded and the update service manager is started only then.
        if (++activityCount == 1) {
            Log.i(TAG, "Tracker brought to foreground")
            Preference.SESSION_START_TIME.setValue(this, LocalTimeUtils.getCurrentLocalTime(this))
            try {
                // An IllegalStateException is logged and ignored, so the activity is still
                // attached below.
                updateServiceManager.start()
            } catch (e: IllegalStateException) {
                // Starting the service fails while the app may not launch intents from the background
                Log.d(TAG, "Failed to start service manager because intents cannot be started in background")
            }
        }
        // Every started activity is attached, not only the first; onActivityPaused detaches it
        // again.
        updateServiceManager.attachAll(activity!!)

        // Keep the app's locale in line with the device's
        val conf = resources.configuration
        conf.locale = Resources.getSystem().configuration.locale
    }

    override fun onActivityResumed(activity: Activity?) {}

    override fun onActivityPaused(activity: Activity?) {
        updateServiceManager.detachAll(activity!!)
    }

    override fun onActivityStopped(activity: Activity?) {
        // The pre-decrement makes the 1→0 transition mark the last started activity stopping,
        // which stops the update service manager.
        if (--activityCount == 0) {
            Log.i(TAG, "Tracker is backgrounded")
            updateServiceManager.stop()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity?) {
        // no-op
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getMojioClient(): MojioClient {
        // Resolved from the global Koin context at call time, so the result comes from the graph
        // built by the most recent initEnvironment.
        return getKoin().get<MojioClient>()
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getAuthenticator(): MojioAuthenticator {
        return getKoin().get<MojioAuthenticator>()
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getDataPersistenceManager(): DataPersistenceManager {
        return getKoin().get<DataPersistenceManager>()
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getFlavourManager(): FlavourManager {
        return getKoin().get<FlavourManager>()
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getPermissionManager(): PermissionManager {
        return getKoin().get<PermissionManager>()
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getUnitConversionManager(): UnitConversionManager {
        return getKoin().get<UnitConversionManager>()
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getApptentiveManager(): ApptentiveManager {
        return getKoin().get<ApptentiveManager>()
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getPicasso(): Picasso {
        return getKoin().get<Picasso>()
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getGson(): Gson {
        return getKoin().get<Gson>()
    }

    @Deprecated("Replace w/ interacting through DI directly", ReplaceWith("ComponentCallbacks.get()"))
    fun getDeviceIdProvider(): DeviceIdProvider {
        return getKoin().get<DeviceIdProvider>()
    }

    companion object {

        /**
         * The 'T' and 'Z' are quoted literals, not zone patterns, so the text carries no offset
         * and the formatter's own time zone decides the values.
         */
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

        val TAG = App::class.java.simpleName

        lateinit var rxBleClient: RxBleClient
            private set
    }
}
