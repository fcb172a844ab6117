/*
 * Routes a launch that carries a deep-link URI to a notifications, car or gas-station screen
 * before the normal splash-to-home navigation. onCreate keeps the intent's URI. When finalizeInit
 * later receives the loaded data, the override caches it and compares the URI's encoded path with
 * string resources. A matching screen is started for a result, and its return replays the cached
 * data into the base finalizeInit to reach home. Any link that cannot be served goes straight to
 * the base behaviour.
 */
package io.moj.mobile.android.motion.ui.splash

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.LandingActivity
import io.moj.mobile.android.motion.ui.settings.SettingsActivity
import io.moj.mobile.android.motion.ui.settings.cars.edit.CarActivity
import io.moj.mobile.android.motion.util.VehicleUtils

import java.util.concurrent.atomic.AtomicBoolean

import org.koin.android.ext.android.getKoin

open class DeepLinkActivity : SplashActivity() {

    companion object {
        private val TAG = DeepLinkActivity::class.java.simpleName
        private const val REQUEST_CODE = 0
    }

    /**
     * Copies of the last finalizeInit arguments, kept so openHomeScreen can replay them after the
     * deep-linked screen returns. All stay null until finalizeInit runs.
     */
    private var mojios: List<Mojio>? = null
    private var vehicles: List<Vehicle>? = null
    private var vehiclesStorage: VehiclesStorage? = null
    private var firstLogin: Boolean? = null
    private var exitLock: AtomicBoolean? = null
    /**
     * The deep-link URI, cleared once consumed so a later finalizeInit takes the plain path.
     */
    private var data: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base sets the layout, counts the launch and adds the entry fragment.
        super.onCreate(savedInstanceState)

        data = intent?.data
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        openHomeScreen()
    }

    private fun openHomeScreen() {
        // Resetting the lock lets the compareAndSet(false, true) in onFinish succeed for this
        // navigation. The base method is called directly so the deep-link routing is not repeated.
        // checkForBackground is false so the activity navigates instead of finishing. Nothing
        // happens if finalizeInit has not cached its arguments yet.
        exitLock?.set(false)
        val mojios = this.mojios
        val vehicles = this.vehicles
        val vehiclesStorage = this.vehiclesStorage
        val firstLogin = this.firstLogin
        val exitLock = this.exitLock
        if (mojios != null && vehicles != null && vehiclesStorage != null && firstLogin != null && exitLock != null) {
            super.finalizeInit(mojios, vehicles, vehiclesStorage, firstLogin, exitLock, false)
        }
    }

    override fun finalizeInit(
        mojios: List<Mojio>,
        vehicles: List<Vehicle>,
        vehiclesStorage: VehiclesStorage?,
        firstLogin: Boolean,
        exitLock: AtomicBoolean,
        checkForBackground: Boolean
    ) {
        this.mojios = mojios
        this.vehicles = vehicles
        this.vehiclesStorage = vehiclesStorage
        this.firstLogin = firstLogin
        this.exitLock = exitLock
        val decorated = VehicleUtils.getDecoratedVehicles(getKoin().get(), vehicles, vehiclesStorage)
        val assetDeviceMap = AssetDeviceMap(decorated, mojios)
        val screenType = data?.encodedPath
        // The asset id query parameter takes precedence. Without it the stored selected asset is
        // used, which may still be null.
        val assetId = data?.getQueryParameter(getString(R.string.deep_link_parameter_asset_id)) ?: Preference.SELECTED_ASSET.getValue(this)

        // A named asset must exist in the map. For example, asset_id=42 with no such asset falls
        // to the else branch and the plain flow. A null assetId passes, and each branch below
        // handles it.
        if (isActive() && screenType != null && (assetDeviceMap.getAsset(assetId) != null || assetId == null)) {
            // Consumed here so the link is acted on only once.
            data = null

            if (screenType == getString(R.string.deep_link_prefix_notifications)) {
                val intent = if (assetId != null) {
                    val device = assetDeviceMap.getDeviceWithAssetId(assetId)?.id
                    // If no notifications intent comes back for this asset, the asset selector is
                    // shown instead.
                    SettingsActivity.newNotificationsIntent(this, assetId, device)
                        ?: SettingsActivity.newNotificationsAssetSelectorIntent(this)
                } else {
                    SettingsActivity.newNotificationsAssetSelectorIntent(this)
                }
                // onActivityResult ignores the request code and result and always goes home.
                startActivityForResult(intent, REQUEST_CODE)
            } else if (screenType == getString(R.string.deep_link_prefix_edit_car)) {
                if (assetId != null) {
                    startActivityForResult(
                        CarActivity.newIntent(this, assetId), REQUEST_CODE
                    )
                } else {
                    // Editing needs an asset, so without one the link is dropped and home opens.
                    openHomeScreen()
                }
            } else if (screenType == getString(R.string.deep_link_prefix_gas_stations)) {
                if (assetId != null) {
                    startActivityForResult(
                        LandingActivity.newLandingIntent(this, assetId), REQUEST_CODE
                    )
                } else {
                    openHomeScreen()
                }
            } else {
                Log.d(TAG, "Unable to start screen for deep link - going directly to home screen")
                openHomeScreen()
            }
        } else {
            Log.d(TAG, "Unable to start screen for deep link")
            super.finalizeInit(mojios, vehicles, vehiclesStorage, firstLogin, exitLock, checkForBackground)
        }
    }
}
