/*
 * Main home screen that hosts a content fragment, a navigation drawer fragment and bottom tabs,
 * and keeps them in line with the user's devices. A loader delivers an asset-device map; each
 * result is reduced to "any device connected" and "any device connecting", which moves the
 * activity between normal, add-asset and selector modes and swaps the content fragment for each.
 * The drawer menu fragment is picked from the same data. In normal mode the bottom tabs switch
 * between overview, timeline, services and glovebox screens, tracked in currentView. Companion
 * factory intents carry the requested mode and flags, read in onCreate on a fresh start and in
 * onNewIntent afterwards.
 */
package io.moj.mobile.android.motion.ui.home

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.DeviceConnection
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.helper.isGloveboxAuthenticationEnabled
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.featureNavigation.OnboardingTutorialActivityFeatureNavigator
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.GloveBoxEntry
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.authentication.GloveBoxAuthenticationActivity
import io.moj.mobile.android.motion.ui.features.vehicles.repairpal.services.ServicesFragment
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.CarTimelineFragment
import io.moj.mobile.android.motion.ui.home.empty.HomeEmptyFragment
import io.moj.mobile.android.motion.ui.home.empty.HomeSelectorFragment
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationFragment
import io.moj.mobile.android.motion.ui.onboarding.devices.OnboardingDeviceActivity
import io.moj.mobile.android.motion.ui.settings.cars.edit.CarActivity
import io.moj.mobile.android.motion.util.getDeviceConnectionList
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.extension.visible
import io.moj.mobile.module.utility.android.os.DeviceUtils
import io.moj.mobile.module.utility.android.os.IntentUtils
import org.koin.android.ext.android.getKoin
import java.lang.ref.WeakReference

class HomeActivity : AuthenticatedActivity(),
    DrawerLayout.DrawerListener,
    AssetDeviceMapLoaderCallbacks.Listener,
    BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer menu currently installed; starts at -1 so the first updateNavDrawer call always
     * differs from every MENU_* value and installs a NavigationFragment.
     */
    private var menu = -1
    /**
     * Starts as MODE_TBD; when onCreate skips setMode on recreation, the first loader result picks
     * the mode from connection states.
     */
    private var mode = MODE_TBD
    /**
     * Set by onSelectedAssetChanged and replaced with the fresh copy from each loaded map.
     */
    private var currentAsset: Asset? = null
    private var connectionStates: List<DeviceConnection>? = null
    private var assetDeviceMap: AssetDeviceMap? = null
    /**
     * Screen shown under the bottom tabs; null outside normal mode, so tab checks like currentView
     * != X hold for every tab then.
     */
    private var currentView: ScreenType? = null

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var bottomNavigationView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // May start the onboarding tutorial for result; its result re-enters setMode through
        // onActivityResult.
        showTutorial()

        setContentView(R.layout.activity_home)

        if (intent.getBooleanExtra(EXTRA_REMOVE_NOTIFICATIONS, false)) {
            removeNotificationsForSelectedAsset()
        }
        // Setup Navigation Drawer
        drawerLayout = findViewById(R.id.layout_drawer)
        // The toggle is not registered on the drawer; it only receives the slide events this
        // activity forwards in onDrawerSlide.
        drawerToggle = ActionBarDrawerToggle(this,
            drawerLayout,
            R.string.nav_content_description_drawer_open,
            R.string.nav_content_description_drawer_close)
        drawerLayout.addDrawerListener(this)

        // Setup Bottom Navigation
        bottomNavigationView = findViewById(R.id.layout_tabs)
        bottomNavigationView.setOnNavigationItemSelectedListener(this)

        // Load initial state based on Intent (EXTRA_MODE) if no saved state exists
        if (savedInstanceState == null) {
            // On recreation this is skipped and the mode comes from the loader instead.
            Log.d(TAG, "onCreate(). mode: ${intent.getIntExtra(EXTRA_MODE, MODE_NORMAL)}")
            setMode(intent.getIntExtra(EXTRA_MODE, MODE_NORMAL))
        }

        // Flag to show the full screen vehicle scan animation
        Preference.SHOW_VEHICLE_SCAN_FULL_SCREEN_ANIMATION.setValue(baseContext, true)

        //Load Asset Device Map
        supportLoaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(this, this))
    }

    override fun onResume() {
        super.onResume()
        // Polling starts on every resume; enableNavDrawer can also stop and restart it while
        // resumed.
        subscribeToUpdateService()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drops everything the superclass just saved, including fragment state, so fragments are
        // rebuilt from mode and loader results rather than restored.
        outState.clear()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // EXTRA_MODE defaults to the current mode, so an intent without it falls through to the
        // cancel branch. Example: mode is MODE_ADD_ASSET (2) and newNormalStateIntent arrives with
        // 1, so the loader restarts and setMode(1) runs.
        if (mode != intent?.extras?.getInt(EXTRA_MODE, mode)) {
            supportLoaderManager.restartLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(this, this))

            setMode(intent?.extras?.getInt(EXTRA_MODE, mode) ?: mode)
            if (intent?.extras?.getBoolean(EXTRA_RETURN_OVERVIEW,false) == true) openOverview()
        } else if (intent.extras?.getBoolean(EXTRA_CANCEL_REQUEST, false) == true) {
            getHomeFragment()?.doCancel(intent.extras?.getString(
                EXTRA_CANCEL_REQUEST_PHONE), intent.extras?.getString(EXTRA_CANCEL_REQUEST_PROVIDER_NAME))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar home button opens the drawer instead of navigating up.
        return if (item!!.itemId == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START, true)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // Always passes 0 as the offset, so the toggle icon stays in its closed-drawer state while
        // the drawer moves.
        drawerToggle.onDrawerSlide(drawerView, 0.0f)
    }

    override fun onDrawerClosed(drawerView: View) {
        getNavigationFragment()?.scrollToTop()
    }

    /**
     * Returning true lets the tab become checked; the glovebox path returns false so the tab stays
     * unchecked until authentication succeeds.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_overview -> openOverview()
            R.id.action_timeline -> {
                if (currentView != ScreenType.VEHICLE_TIMELINE) showView(ScreenType.VEHICLE_TIMELINE)
            }
            R.id.action_services -> {
                if (currentView != ScreenType.VEHICLE_SERVICES) showView(ScreenType.VEHICLE_SERVICES)
            }
            R.id.action_glovebox -> {
                if (currentView != ScreenType.VEHICLE_GLOVEBOX) {
                    val context: Context = this
                    // The preference defaults to true and is set to false after a successful
                    // authentication, so the prompt appears until the first success.
                    if (isGloveboxAuthenticationEnabled(context) && Preference.SHOW_GLOVEBOX_AUTHENTICATION.getBooleanValue(context, true)) {
                        showGloveboxAuthentication(context)
                        return false
                    } else showView(ScreenType.VEHICLE_GLOVEBOX)
                }
            }
        }
        return true
    }

    private fun removeNotificationsForSelectedAsset() {
        val assetId = Preference.SELECTED_ASSET.getValue(this)
        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // activeNotifications needs API 23; on older versions nothing is cancelled. Matching is a
        // substring test of the group key against the selected asset id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager.activeNotifications
                .filter { it.groupKey.toString().contains(assetId.toString()) }
                .forEach { notificationManager.cancel(it.id) }
        }
    }

    /**
     * Three tiers: close an open drawer, else return from a non-overview tab to a fresh
     * HomeFragment, else let the fragment consume back before default handling.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (currentView != null && currentView != ScreenType.VEHICLE_OVERVIEW){
            showTutorial()
            addFragment(FRAGMENT_CONTAINER_RES_ID, HomeFragment.newInstance(), false, false)
            // Item 0 is taken to be the overview tab.
            bottomNavigationView.menu.getItem(0).isChecked = true
            currentView = ScreenType.VEHICLE_OVERVIEW
        } else {
            val fragment = getFragment()
            if (fragment == null || !fragment.onBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    fun hasMultipleAssets(): Boolean {
        // Local copy of the mutable property so the null checks smart-cast.
        val assetDeviceMap = assetDeviceMap

        return assetDeviceMap != null
                && assetDeviceMap.assets != null
                && (assetDeviceMap.assets.size > 1)
    }

    //=======================
    // AssetDeviceMapLoaderCallbacks.Listener
    //=======================

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // A null map is stored too, clearing the old one, but connectionStates keeps its previous
        // value.
        this.assetDeviceMap = assetDeviceMap
        assetDeviceMap ?: return

        connectionStates = assetDeviceMap.getDeviceConnectionList(this)
        connectionStates ?: return

        // Refresh the current asset from the newly loaded map
        currentAsset?.id?.let { currentAsset = assetDeviceMap.getAsset(it) }

        // Exactly CONNECTED counts as connected.
        val hasConnectedDevice = connectionStates?.any {
            it.connectionState == DeviceConnection.ConnectionState.CONNECTED
        } ?: false

        // CONNECTING, ACQUIRING_LOCATION and UNPLUGGED all count as connecting.
        val isConnecting = connectionStates?.any {
            it.connectionState == DeviceConnection.ConnectionState.CONNECTING ||
                    it.connectionState == DeviceConnection.ConnectionState.ACQUIRING_LOCATION ||
                    it.connectionState == DeviceConnection.ConnectionState.UNPLUGGED
        } ?: false

        // Runs even when setMode below is blocked by the tutorial gate.
        updateNavDrawer()

        //Update HomeActivity Mode
        when (mode) {
            // Initial decision: connected to normal, connecting to plug-in (stored as selector
            // after launching plug-in onboarding), else add-asset.
            MODE_TBD -> {
                when {
                    hasConnectedDevice -> setMode(MODE_NORMAL)
                    isConnecting -> setMode(MODE_PLUG_IN_DEVICE)
                    else -> setMode(MODE_ADD_ASSET)
                }
            }
            // Losing the connection from normal goes to selector without the plug-in onboarding.
            // Example: states [CONNECTING] gives hasConnectedDevice false, isConnecting true, so
            // setMode(MODE_SELECTOR) hides the tabs and shows HomeSelectorFragment.
            MODE_NORMAL -> {
                if (!hasConnectedDevice) {
                    if (isConnecting) setMode(MODE_SELECTOR)
                    else setMode(MODE_ADD_ASSET)
                } else setMode(MODE_NORMAL)
            }
            MODE_ADD_ASSET -> {
                when {
                    hasConnectedDevice -> setMode(MODE_NORMAL)
                    isConnecting -> setMode(MODE_SELECTOR)
                    else -> setMode(MODE_ADD_ASSET)
                }
            }
            // Selector leaves only for add-asset when nothing is connected or connecting; a
            // connected device keeps it in selector.
            MODE_SELECTOR -> {
                if (!hasConnectedDevice && !isConnecting) {
                    setMode(MODE_ADD_ASSET)
                } else setMode(MODE_SELECTOR)
            }
            else -> Unit
        }
    }

    override fun getFragment(): BaseFragment? {
        // Null when the content container is empty or holds a fragment that is not a BaseFragment.
        return supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER_RES_ID) as? BaseFragment
    }

    fun onSelectedAssetChanged(asset: Asset?) {
        // Tabs are rebuilt only when a non-null asset with a different id arrives; a null asset
        // changes nothing here.
        if (currentAsset?.id != asset?.id && asset != null) {

            currentAsset = asset

            // Rebuild navigation tabs in BottomNavigationView
            bottomNavigationView.menu.clear()
            // Inflating after clear restores every tab before the optional ones are removed.
            bottomNavigationView.inflateMenu(R.menu.menu_navigation_tabs)

            if(!resources.getBoolean(R.bool.glovebox_enabled)) {
                // Remove Glovebox Tab based on resource flag
                bottomNavigationView.menu.removeItem(R.id.action_glovebox)
            }

            // Tab availability comes from the FlavourManager in the Koin root scope.
            if(!getKoin().rootScope.get<FlavourManager>().supportServices()) {
                bottomNavigationView.menu.removeItem(R.id.action_services)
            }
        }

        // Marks the overview as shown the first time in normal mode, so overview taps are then
        // ignored.
        if (currentView == null && mode == MODE_NORMAL) {
            currentView = ScreenType.VEHICLE_OVERVIEW
        }
    }

    fun onMenuPressed() {
        drawerLayout.openDrawer(GravityCompat.START, true)
    }

    fun onNavigation() {
        drawerLayout.closeDrawers()
    }

    /**
     * Locking the drawer closed also stops update polling; unlocking restarts it.
     */
    fun enableNavDrawer(enabled: Boolean) {
        if (enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            subscribeToUpdateService()
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            unsubscribeFromUpdateService()
        }
    }

    private fun openOverview() {
        if (currentView != ScreenType.VEHICLE_OVERVIEW) showView(ScreenType.VEHICLE_OVERVIEW)
    }

    /**
     * Drawer fragment is found by container id, HomeFragment below by tag.
     */
    private fun getNavigationFragment(): NavigationFragment? =
        supportFragmentManager?.findFragmentById(FRAGMENT_NAVIGATION_RES_ID) as? NavigationFragment

    private fun getHomeFragment(): HomeFragment? =
        supportFragmentManager?.findFragmentByTag(HomeFragment.TAG) as? HomeFragment

    //=======================
    // Private Behavior
    //=======================

    private fun subscribeToUpdateService() {
        // Both listeners poll at the same resource-defined period.
        app.updateServiceManager!!.attachVehicleListener(this, resources.getInteger(R.integer.home_vehicle_polling_period_ms), true)
        app.updateServiceManager!!.attachMojioListener(this, resources.getInteger(R.integer.home_vehicle_polling_period_ms), true)
    }

    private fun unsubscribeFromUpdateService() {
        app.updateServiceManager!!.detachAll(this)
    }

    /**
     * While the tutorial menu flag is on and the tutorial preference is still true, this returns
     * without touching mode, fragments or the drawer.
     */
    private fun setMode(mode: Int) {
        if (resources?.getBoolean(R.bool.show_tutorial_nav_menu_item) == true) {
            if (Preference.SHOW_ONBOARDING_TUTORIAL.getBooleanValue(this, true)) return
        }

        // Requesting the current mode changes no fragment; only the drawer refresh at the end
        // runs.
        if (this.mode != mode) {
            Log.d(TAG, "mode: $mode")
            this.mode = mode

            // Read before MODE_ADD_ASSET clears the extra, so only the first add-asset screen
            // after a first login gets showTutorial true.
            val showTutorial = intent.getBooleanExtra(EXTRA_FIRST_LOGIN, false)
            if (showTutorial && resources?.getBoolean(R.bool.fuel_api_required_flow) == true) {
                Preference.FUEL_MISSING_IMAGE_FLOW_NEW_USER_SHOW.setValue(this, true)
            }

            //Reset Dynamic Home Fragment based on Device State
            when (mode) {
                MODE_NORMAL -> {
                    bottomNavigationView.visibility = View.VISIBLE
                    addFragment(FRAGMENT_CONTAINER_RES_ID, HomeFragment.newInstance(), false, false)
                }
                MODE_ADD_ASSET -> {
                    bottomNavigationView.visibility = View.GONE
                    currentView = null
                    intent.putExtra(EXTRA_FIRST_LOGIN, false)
                    addFragment(FRAGMENT_CONTAINER_RES_ID, HomeEmptyFragment.newInstance(showTutorial), false, false)
                }
                // MODE_PLUG_IN_DEVICE is never stored; it becomes MODE_SELECTOR.
                MODE_PLUG_IN_DEVICE, MODE_SELECTOR -> {
                    bottomNavigationView.visibility = View.GONE
                    currentView = null
                    this.mode = MODE_SELECTOR
                    addFragment(FRAGMENT_CONTAINER_RES_ID, HomeSelectorFragment.newInstance(), false, false)
                    // Tests the parameter, not this.mode, so the plug-in onboarding starts only
                    // when plug-in was requested.
                    if (mode == MODE_PLUG_IN_DEVICE) {
                        startActivity(OnboardingDeviceActivity.newIntentForPlugIn(baseContext))
                    }
                }
            }
        }

        // Runs on every call that passes the tutorial gate, changed mode or not.
        updateNavDrawer()
    }

    /**
     * Shows the timeline with its overlay and tabs hidden, then checks item 1, taken to be the
     * timeline tab.
     */
    fun navigateToTimeline() {
        showBottomNavigation(false)
        showView(ScreenType.VEHICLE_TIMELINE, true)
        bottomNavigationView.menu.getItem(1).isChecked = true
    }

    fun showBottomNavigation(isVisible: Boolean) {
        bottomNavigationView.visible(isVisible)
    }

    private fun showView(screenType: ScreenType, showOverlay: Boolean = false) {
        if (currentView == screenType) return

        when (screenType) {
            // Overview is restored through the back-press tier that reinstalls HomeFragment,
            // provided the drawer is closed.
            ScreenType.VEHICLE_OVERVIEW -> onBackPressed()
            ScreenType.VEHICLE_TIMELINE -> {
                // The timeline fragment needs both vehicle id and creation date; without them
                // nothing is added, yet currentView still becomes VEHICLE_TIMELINE below.
                currentAsset?.vehicle?.vehicle?.takeIf { it.id != null && it.createdOn != null }?.let { vehicle ->
                    addFragment(FRAGMENT_CONTAINER_RES_ID,
                                CarTimelineFragment.newInstance(vehicle.id,
                                                                vehicle.createdOn,
                                                                showOverlay),
                                false, false)
                }
            }
            ScreenType.VEHICLE_GLOVEBOX -> {
                // Uses the current asset's vehicle id, asserted non-null with !!.
                addFragment(FRAGMENT_CONTAINER_RES_ID,
                            GloveBoxEntry.primaryFlow(currentAsset?.vehicle?.vehicle?.id!!),
                            false, false)
            }
            ScreenType.VEHICLE_SERVICES -> {
                val vehicle = currentAsset?.vehicle?.vehicle
                vehicle?.let {
                    // The IMEI comes from the device mapped to the current asset and may be null.
                    val deviceImei = assetDeviceMap?.getDeviceWithAssetId(currentAsset?.id)?.imei
                    addFragment(FRAGMENT_CONTAINER_RES_ID,
                                ServicesFragment.newInstance(it.vin,
                                                             it.id,
                                                             VehicleUtils.normalizeVehicleName(this, it),
                                                             deviceImei),
                                false, false)
                }
            }
        }
        // Set after the when, so the VEHICLE_OVERVIEW case's onBackPressed sees the previous
        // screen.
        currentView = screenType
    }

    private fun showTutorial() {
        // The tutorial starts while its preference is pending or when DeviceUtils judges it due
        // for the saved app version; a null intent starts nothing.
        if (resources!!.getBoolean(R.bool.show_tutorial_nav_menu_item)) {
            if (Preference.SHOW_ONBOARDING_TUTORIAL.getBooleanValue(this, true) ||
                DeviceUtils.shouldShowTutorial(this, Preference.SAVED_APP_VERSION.getValue(baseContext))) {
                OnboardingTutorialActivityFeatureNavigator(this).newIntent()
                    ?.let { startActivityForResult(it, REQUEST_CODE_TUTORIAL) }
            } else return
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Success clears the authentication preference, opens the glovebox and checks its tab,
        // which onNavigationItemSelected left unchecked.
        if (requestCode == REQUEST_CODE_GLOVEBOX_AUTHENTICATION && resultCode == Activity.RESULT_OK) {
            Preference.SHOW_GLOVEBOX_AUTHENTICATION.setValue(this, false)
            showView(ScreenType.VEHICLE_GLOVEBOX)
            bottomNavigationView.menu.findItem(R.id.action_glovebox).isChecked = true

        } else if (requestCode == REQUEST_CODE_TUTORIAL) {
            // Re-runs setMode with the stored mode, which now passes the gate if the tutorial
            // preference was cleared and refreshes the drawer.
            setMode(mode)
        }
    }

    private fun showGloveboxAuthentication(context: Context) {
        // Without a vehicle on the current asset no authentication starts and the tab stays
        // unchecked.
        currentAsset?.vehicle?.vehicle?.let { vehicle ->
            startActivityForResult(
                GloveBoxAuthenticationActivity.newIntent(
                    context, VehicleUtils.normalizeVehicleName(context, vehicle)),
                REQUEST_CODE_GLOVEBOX_AUTHENTICATION)
        }
    }

    override fun onDrawerOpened(drawerView: View) = Unit

    override fun onDrawerStateChanged(newState: Int) = Unit

    private fun updateNavDrawer() {
        // Example: any CONNECTED state gives MENU_ASSET; a null or empty device list gives
        // MENU_DEFAULT; devices present but none connected give MENU_EMPTY.
        val newMenu = when {
            connectionStates?.any { it.connectionState == DeviceConnection.ConnectionState.CONNECTED } ?: false -> MENU_ASSET
            assetDeviceMap?.devices.isNullOrEmpty() -> MENU_DEFAULT
            else -> MENU_EMPTY
        }
        // The drawer fragment is replaced only when the chosen menu changes.
        if (menu != newMenu) {
            menu = newMenu
            addFragment(FRAGMENT_NAVIGATION_RES_ID, NavigationFragment.newInstance(menu), false, false)
        }
    }

    /**
     * Holds the activity weakly so the dialog does not keep it alive.
     */
    private class NoVinDialogListener(
            parent: HomeActivity, private val currentAssetId: String) : DialogInterface.OnClickListener {
        private val parentRef: WeakReference<HomeActivity> = WeakReference(parent)
        override fun onClick(dialog: DialogInterface, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Starts the car editor only for the positive button and only if the activity is
                // still active.
                parentRef.get()?.takeIf { it.isActive() }?.apply {
                    startActivity(CarActivity.newIntent(this, currentAssetId))
                }
            }
        }
    }

    /**
     * Values of currentView; only one screen is tracked at a time.
     */
    private enum class ScreenType {
        VEHICLE_OVERVIEW,
        VEHICLE_TIMELINE,
        VEHICLE_GLOVEBOX,
        VEHICLE_SERVICES
    }

    companion object {
        private val TAG: String = HomeActivity::class.java.simpleName

        /**
         * Passed to NavigationFragment.newInstance to choose the drawer contents.
         */
        private const val MENU_DEFAULT = 0
        private const val MENU_EMPTY = 1
        private const val MENU_ASSET = 2

        /**
         * MODE_PLUG_IN_DEVICE is only a request value; setMode stores MODE_SELECTOR in its place.
         */
        private const val MODE_TBD = 0
        private const val MODE_NORMAL = 1
        private const val MODE_ADD_ASSET = 2
        private const val MODE_SELECTOR = 3
        private const val MODE_PLUG_IN_DEVICE = 4

        private val FRAGMENT_CONTAINER_RES_ID = R.id.container_content
        private val FRAGMENT_NAVIGATION_RES_ID = R.id.container_nav

        /**
         * Request codes route results in onActivityResult.
         */
        private const val LOADER_ID_ASSET_DEVICE_MAP = 0
        private const val REQUEST_CODE_GLOVEBOX_AUTHENTICATION = 1
        private const val REQUEST_CODE_TUTORIAL = 2

        private const val EXTRA_MODE = "EXTRA_MODE"
        private const val EXTRA_FIRST_LOGIN = "EXTRA_FIRST_LOGIN"
        private const val EXTRA_RETURN_OVERVIEW = "EXTRA_RETURN_OVERVIEW"
        private const val EXTRA_CANCEL_REQUEST_PHONE = "EXTRA_CANCEL_REQUEST_PHONE"
        private const val EXTRA_CANCEL_REQUEST_PROVIDER_NAME = "EXTRA_CANCEL_REQUEST_PROVIDER_NAME"
        private const val EXTRA_CANCEL_REQUEST = "EXTRA_CANCEL_REQUEST"
        private const val EXTRA_REMOVE_NOTIFICATIONS = "EXTRA_REMOVE_NOTIFICATIONS"

        /**
         * With CLEAR_TOP an existing instance gets this in onNewIntent, where the cancel extras
         * apply only if it is already in normal mode.
         */
        fun newNormalDRACanceledIntent(context: Context, phoneNumber: String?, providerName: String?): Intent =
            Intent(context, HomeActivity::class.java).apply {
                putExtra(EXTRA_MODE, MODE_NORMAL)
                putExtra(EXTRA_CANCEL_REQUEST, true)
                putExtra(EXTRA_CANCEL_REQUEST_PHONE, phoneNumber)
                putExtra(EXTRA_CANCEL_REQUEST_PROVIDER_NAME, providerName)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

        /**
         * The selected asset preference is written when the intent is built, not when it is
         * delivered.
         */
        fun newNormalStateIntent(context: Context, assetId: String?, openOverview: Boolean = false): Intent =
            Intent(context, HomeActivity::class.java).apply {
                putExtra(EXTRA_MODE, MODE_NORMAL)
                putExtra(EXTRA_RETURN_OVERVIEW, openOverview)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                assetId?.let {
                    Preference.SELECTED_ASSET.setValue(context, it)
                }
            }

        /**
         * onCreate reads EXTRA_REMOVE_NOTIFICATIONS; onNewIntent does not, so it acts only when a
         * new instance is created.
         */
        fun newNormalStateIntentForSummaryNotification(context: Context, assetId: String?): Intent =
            Intent(context, HomeActivity::class.java).apply {
                putExtra(EXTRA_MODE, MODE_NORMAL)
                putExtra(EXTRA_REMOVE_NOTIFICATIONS, true)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                IntentUtils.addClearBackstackFlags(this)
            }

        /**
         * The first-login flag feeds HomeEmptyFragment and the fuel-image flow in setMode.
         */
        fun newEmptyStateIntent(context: Context, firstLogin: Boolean): Intent =
            Intent(context, HomeActivity::class.java).apply {
                putExtra(EXTRA_FIRST_LOGIN, firstLogin)
                putExtra(EXTRA_MODE, MODE_ADD_ASSET)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

        /**
         * Requests plug-in mode, which starts the plug-in onboarding and leaves this activity in
         * selector mode.
         */
        fun newOnboardingPlugInStateIntent(context: Context): Intent =
            Intent(context, HomeActivity::class.java).apply {
                putExtra(EXTRA_MODE, MODE_PLUG_IN_DEVICE)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
    }
}
