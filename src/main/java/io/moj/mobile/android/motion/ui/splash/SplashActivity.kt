/*
 * Hosts the entry fragment during startup and picks the first home screen from the user's devices
 * and vehicles. finalizeInit decorates the vehicles and pairs them with devices. It then reads
 * each pairing's connection state to choose a normal, plug-in onboarding or empty home intent.
 * onFinish starts that intent on a cleared back stack and finishes. A shared AtomicBoolean guards
 * onFinish so only one caller navigates.
 */
package io.moj.mobile.android.motion.ui.splash

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.DeviceConnection
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.BaseActivity
import io.moj.mobile.android.motion.ui.featureNavigation.SplashFragmentFeatureNavigator
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.shared.AppRaterDialogHelper
import io.moj.mobile.android.motion.util.getDeviceConnectionList
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.os.IntentUtils

import java.util.concurrent.atomic.AtomicBoolean

import org.koin.android.ext.android.getKoin

open class SplashActivity : BaseActivity() {

    companion object {
        private val TAG = SplashActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        AppRaterDialogHelper().appLaunched(this, supportFragmentManager)

        // On recreation the fragment manager restores the earlier fragment, so a fresh one is
        // added only on first creation.
        if (savedInstanceState == null) {
            val fragment = Fragment.instantiate(this, SplashFragmentFeatureNavigator(this).entryPointClassName, Bundle.EMPTY)
            addFragment(R.id.container_content, fragment, false, false)
        }
    }

    open fun finalizeInit(
        mojios: List<Mojio>,
        vehicles: List<Vehicle>,
        vehiclesStorage: VehiclesStorage?,
        firstLogin: Boolean,
        exitLock: AtomicBoolean,
        checkForBackground: Boolean = true
    ) {
        val decorated = VehicleUtils.getDecoratedVehicles(getKoin().get(), vehicles, vehiclesStorage)
        val assetDeviceMap = AssetDeviceMap(decorated, mojios)
        val connections = assetDeviceMap.getDeviceConnectionList(this)
        val connected = connections.any { it.connectionState == DeviceConnection.ConnectionState.CONNECTED }
        val devices = mojios.isNotEmpty()

        // When the activity is no longer active it just closes without navigating. Callers passing
        // false skip this check.
        if (checkForBackground && !isActive()) {
            finish()
        } else if (connected) {
            onFinish(HomeActivity.newNormalStateIntent(this, Preference.SELECTED_ASSET.getValue(this)), firstLogin, exitLock)
        } else {
            val plugInState = connections.any {
                it.connectionState == DeviceConnection.ConnectionState.CONNECTING
                        || it.connectionState == DeviceConnection.ConnectionState.ACQUIRING_LOCATION
                        || it.connectionState == DeviceConnection.ConnectionState.UNPLUGGED
            }

            // Plug-in onboarding needs at least one device and at least one connection that is
            // connecting, acquiring location or unplugged. Otherwise, for example with no devices
            // at all, the empty state is shown.
            if (plugInState && devices) {
                onFinish(HomeActivity.newOnboardingPlugInStateIntent(this), firstLogin, exitLock)
            } else {
                onFinish(HomeActivity.newEmptyStateIntent(this, firstLogin), firstLogin, exitLock)
            }
        }
    }

    open fun onFinish(intent: Intent, firstLogin: Boolean, exitLock: AtomicBoolean) {
        // Only the first caller to flip the lock from false to true navigates. Later calls do
        // nothing.
        if (exitLock.compareAndSet(false, true)) {
            startActivity(IntentUtils.addClearBackstackFlags(intent))
            finish()
        }
    }

    /**
     * Adds another entry fragment to the container once login succeeds.
     */
    open fun onLoginSuccess() {
        val fragment = Fragment.instantiate(this, SplashFragmentFeatureNavigator(this).entryPointClassName, Bundle.EMPTY)
        addFragment(R.id.container_content, fragment, false, false)
    }
}
