/*
 * Runs the home screen: a map, a sliding bottom panel, a toolbar and floating buttons, each driven
 * by its own presenter that reports back into this fragment. A loader delivers the asset-device
 * map; the fragment picks the selected asset, persists it, and passes it on to the map, the panel,
 * the host activity and the roadside model. Network syncs are started through syncData and their
 * results arrive through listener callbacks. A GPS broadcast receiver, the panel slide listener
 * and map lifecycle calls are tied to onResume and onPause. Roadside request dialogs are posted to
 * the main thread and their button results come back through onActivityResult request codes.
 */
package io.moj.mobile.android.motion.ui.home

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.tasks.OnCompleteListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.squareup.picasso.Picasso

import io.moj.java.sdk.Resource
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.stream.ActivityObject
import io.moj.java.sdk.model.stream.ActivityObjectType
import io.moj.java.sdk.model.values.Polyline
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.EmptyCallback
import io.moj.mobile.android.motion.data.callback.GetVehicleActivitiesCallback
import io.moj.mobile.android.motion.data.callback.OpisInitCallback
import io.moj.mobile.android.motion.data.callback.PolylineDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.SoundGeofenceStorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.SoundVehicleStorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.TripLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.TripPolylineLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.DeviceConnection
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.TripPolyline
import io.moj.mobile.android.motion.data.model.values.DisplayDetails
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.ApptentiveEvent
import io.moj.mobile.android.motion.helper.ApptentiveManager
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.helper.PermissionManager
import io.moj.mobile.android.motion.helper.supportOpis
import io.moj.mobile.android.motion.helper.supportsRoadsideAssistance
import io.moj.mobile.android.motion.ui.BaseActivity
import io.moj.mobile.android.motion.ui.featureNavigation.HomeSlidingPanelPresenterNavigator
import io.moj.mobile.android.motion.ui.features.common.overview.OverviewPresenter
import io.moj.mobile.android.motion.ui.features.common.roadside.RoadsideHomeData
import io.moj.mobile.android.motion.ui.features.common.roadside.RoadsideModel
import io.moj.mobile.android.motion.ui.features.vehicles.overview.battery.CarStatusBatteryDetailFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.dtc.DtcListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.fuel.SettingsFuelFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.recalls.RecallsListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.wifi.SettingsWifiFragment
import io.moj.mobile.android.motion.ui.features.vehicles.parking.map.ParkingActivity
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.AllStateUtils
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.CallAllstateHelper
import io.moj.mobile.android.motion.ui.home.contextualcard.RoadsideRequestOptionBottomSheetFragment
import io.moj.mobile.android.motion.ui.home.selector.AssetSelectorActivity
import io.moj.mobile.android.motion.ui.settings.cars.edit.image.CarImageSelectionActivity
import io.moj.mobile.android.motion.ui.settings.cars.edit.image.CarImageSelectionFlowHelper
import io.moj.mobile.android.motion.ui.shared.AddressNameTag
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.AssetStatus
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.ui.shared.PicassoLoadBubbleIconsTarget
import io.moj.mobile.android.motion.ui.shared.PicassoLoadTarget
import io.moj.mobile.android.motion.ui.shared.streetview.StreetViewActivity
import io.moj.mobile.android.motion.util.ActivityObjectUtils
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.loadFrom
import io.moj.mobile.android.motion.util.getDeviceConnectionList
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.os.PermissionUtils
import io.moj.mobile.module.utility.android.view.SwipeRefreshLayoutUtils

import java.lang.ref.WeakReference

import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

import retrofit2.Call
import retrofit2.Response

/**
 * The fragment implements every listener interface itself and passes `this` to the presenters,
 * loaders and network callbacks, so all of their events come back to this one instance and share
 * its fields.
 */
class HomeFragment : HomeBaseFragment(), AssetDeviceMapLoaderCallbacks.Listener,
        HomeNormalViewPresenter.OnClickListener, HomeToolbarPresenter.OnClickListener,
        SlidingUpPanelLayout.PanelSlideListener, HomeSlidingPanelPresenter.OnSlidingPanelEventListener,
        TripPolylineLoaderCallbacks.Listener, TripLoaderCallbacks.Listener, OpisInitCallback.Listener,
        HomeMapPresenter.AssetSelectListener, PicassoLoadTarget.Callback, OverviewPresenter.OnOverviewMenuListener,
        RoadsideModel.RoadsideModelContract, GetVehicleActivitiesCallback.Listener,
        HomeMapPresenter.OnInfoClickedListener, HomeMapPresenter.OnMapReadyListener {

    /**
     * Keeps the last geofence list from onGeofenceListLoaded; the same list is passed straight on
     * to the map presenter.
     */
    private var geofenceList: List<Geofence>? = null
    private lateinit var slidingUpPanelLayout: SlidingUpPanelLayout
    private lateinit var homeViewPresenter: HomeNormalViewPresenter
    private lateinit var homeSlidingPanelPresenter: HomeSlidingPanelPresenter
    private lateinit var mapPresenter: HomeMapPresenter
    private lateinit var root: View
    private lateinit var containerHomeBottomView: View
    private lateinit var homeToolbarPresenter: HomeToolbarPresenter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Current selected asset
     */
    private var selectedAsset: Asset? = null
        /**
         * The roadside branch runs only when there is a non-null asset with an id, roadside
         * assistance is supported and the digital-enabled resource flag is true. It also requires
         * the new id to differ from the current one. The model is created once, from an (assetId,
         * deviceId) pair. Later changes only update its selectedAsset.
         */
        private set(value) {
            val assetId = value?.id
            if (value != null && assetId != null && context?.let { supportsRoadsideAssistance(it) } == true && context?.resources?.getBoolean(R.bool.allstate_roadsides_assistance_digital_enabled) == true) {
                if (selectedAsset?.id != assetId) {
                    if (roadsideModel == null) {
                        // deviceId is null when previousAssetDeviceMap has not loaded yet or holds
                        // no device for this asset; the model is still created with the null.
                        val deviceId = previousAssetDeviceMap?.getDeviceWithAssetId(assetId)?.id
                        val pair = Pair(assetId, deviceId)
                        roadsideModel = RoadsideModel(this, pair, this)
                        // Adding the model as a lifecycle observer lets it follow the fragment's
                        // lifecycle from the moment it is created.
                        lifecycle.addObserver(roadsideModel!!)
                    }
                    roadsideModel?.selectedAsset = value
                }
            }
            // The field is written last, so the id comparison above still sees the previously
            // selected asset.
            field = value
        }
    /**
     * Latest map from the asset-device loader, null before the first load. Selection, activity
     * results and the roadside model resolve asset ids into assets and devices through it.
     */
    private var previousAssetDeviceMap: AssetDeviceMap? = null
    /**
     * Trip id whose loaders were last restarted. It keeps reloads of the same trip from restarting
     * them, and a non-null value that meets a vehicle with no trip marks a finished trip.
     */
    private var lastTripId: String? = null

    /**
     * Image targets keyed by asset id. Picasso keeps only a weak reference to a Target, so this
     * map holds the strong one until the bitmap arrives.
     */
    private val imageTargetMap = HashMap<String, PicassoLoadBubbleIconsTarget<HomeFragment>>()
    private val picasso: Picasso by inject()
    /**
     * Latch so the vehicle activity stream is fetched only once per unplugged period rather than
     * on every asset-device reload.
     */
    private var isVehicleStillUnplugged = false
    /**
     * Assigned only in onCreate, and only when roadside assistance is supported.
     */
    private lateinit var callAllstateHelper: CallAllstateHelper
    /**
     * Null until the selectedAsset setter creates it; every use goes through a safe call.
     */
    var roadsideModel: RoadsideModel? = null

    /**
     * Last display details applied per asset id. updateImagesInMap compares against it to skip
     * reloading marker images that have not changed.
     */
    private val assetDisplayDetailsMap = HashMap<String, DisplayDetails>()

    /**
     * Lazy because resources can only be read once the fragment is attached.
     */
    private val bottomNavLayoutHeight by lazy { resources.getDimension(R.dimen.navigation_tabs_height) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Engages the HOME_SCREEN event every time the fragment is created, including after
        // recreation.
        get<ApptentiveManager>().engage(ApptentiveEvent.HOME_SCREEN)

        if (context?.let { supportsRoadsideAssistance(it) } == true) {
            callAllstateHelper = CallAllstateHelper(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_home, container, false)

        // Starts the camera at the last known user position, lets the camera follow the user
        // automatically, and animates every camera move except the first one.
        val mapConfig = MapConfiguration.Builder()
                .initialCamera(get<GoogleApiClientHelper>().lastUserLatLng)
                .cameraMode(MapConfiguration.AutoCameraMode.USER)
                .cameraAnimation(MapConfiguration.CameraAnimation.ALL_BUT_FIRST).build()

        containerHomeBottomView = root.findViewById(R.id.container_home_bottom_view)
        slidingUpPanelLayout = root.findViewById(R.id.sliding_layout)
        val viewTreeObserver = slidingUpPanelLayout.viewTreeObserver
        // The anchor point depends on the panel height, which is known only after layout, so it is
        // set from a one-shot global layout listener.
        viewTreeObserver.addOnGlobalLayoutListener(SlideUpPanelViewLayoutListener(this, slidingUpPanelLayout))

        //presenters
        homeSlidingPanelPresenter = HomeSlidingPanelPresenterNavigator(
                context!!,
                root,
                this,
                this,
                slidingUpPanelLayout).presenter()
        // The normal view presenter is created before the map presenter because the map presenter
        // takes it, along with the sliding panel presenter, as a constructor argument.
        homeViewPresenter = HomeNormalViewPresenter(root, this)

        homeToolbarPresenter = HomeToolbarPresenter(root.findViewById(R.id.container_toolbar_home), this)
        mapPresenter = HomeMapPresenter(childFragmentManager, root.findViewById<FrameLayout>(R.id.container_map_and_navigation), homeSlidingPanelPresenter, this, mapConfig, homeViewPresenter, this, this)
        // Must run before the onStart, onResume and other lifecycle calls this fragment forwards
        // to the map presenter.
        mapPresenter.onCreate()

        // set the initial state of the sliding panel
        initSlidingPanel()

        swipeRefreshLayout = root.findViewById(R.id.refresh_layout)
        // Applies the shared refresh colour scheme to the swipe refresh layout.
        SwipeRefreshLayoutUtils.setColorScheme(swipeRefreshLayout)

        return root
    }


    /**
     * With the expanded flag, only the layout state is set. Otherwise onPanelStateChanged is
     * called directly as COLLAPSED to ANCHORED, so the presenters get the anchored state and
     * offset while the layout's panelState itself is not assigned here.
     */
    private fun initSlidingPanel() {
        if (resources.getBoolean(R.bool.home_sliding_panel_start_expanded)) {
            slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        } else {
            onPanelStateChanged(slidingUpPanelLayout, SlidingUpPanelLayout.PanelState.COLLAPSED, SlidingUpPanelLayout.PanelState.ANCHORED)
        }
    }

    /**
     * Holds the fragment through a WeakReference so a pending layout listener does not keep a
     * destroyed fragment alive.
     */
    private class SlideUpPanelViewLayoutListener internal constructor(parent: HomeFragment, private val slidingUpPanelLayout: SlidingUpPanelLayout) : ViewTreeObserver.OnGlobalLayoutListener {
        private val parentRef: WeakReference<HomeFragment> = WeakReference(parent)

        /**
         * Acts only while the fragment is still referenced. It then unregisters itself, so the
         * anchor point is computed on the first layout pass after the fragment exists.
         */
        override fun onGlobalLayout() {
            parentRef.get()?.let { parent ->
                slidingUpPanelLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Removing before adding keeps the fragment registered once as a slide listener,
                // since onResume registers it the same way.
                slidingUpPanelLayout.removePanelSlideListener(parentRef.get())
                slidingUpPanelLayout.addPanelSlideListener(parentRef.get())
                // The anchor point is a fraction of the slidable range, worked out in
                // calculatedAnchorPoint.
                slidingUpPanelLayout.anchorPoint = parent.calculatedAnchorPoint
            }
        }
    }

    /**
     * Bottom padding equals the panel layout height minus the bottom container height. For
     * example, 1800 px minus 1500 px leaves 300 px of map hidden behind the panel.
     */
    override fun onMapReadyToBeAdjusted() {
        mapPresenter.setMapBottomPadding((slidingUpPanelLayout.height - containerHomeBottomView.height).toFloat())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The init call is skipped when restoring state, so it starts only on a fresh creation.
        loaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(context!!, this))
        // initLoader above runs on every call and reconnects to the existing loader after
        // recreation. Only the init sync below is limited to a fresh creation with no saved state.
        if (savedInstanceState == null) {
            syncData(REQUEST_CODE_API_OPIS_INIT)
        }
    }

    /**
     * Runs for each child fragment attached. Children can attach before onCreateView assigns the
     * presenters, hence the isInitialized checks. The cast assumes the host is a BaseActivity.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        val cutoutTopPadding = (activity as BaseActivity).cutoutTopPadding
        if (::homeToolbarPresenter.isInitialized) homeToolbarPresenter.setCutoutTopPadding(cutoutTopPadding)
        if (::homeSlidingPanelPresenter.isInitialized) homeSlidingPanelPresenter.setCutoutTopPadding(cutoutTopPadding)
    }

    override fun onStart() {
        super.onStart()
        // Map lifecycle calls are forwarded one to one, so the map view follows the fragment's
        // lifecycle.
        mapPresenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapPresenter.onResume()
        // Remove-then-add leaves exactly one registration even if the layout listener already
        // added this fragment.
        slidingUpPanelLayout.removePanelSlideListener(this)
        slidingUpPanelLayout.addPanelSlideListener(this)

        // request permissions
        if (!PermissionUtils.hasLocationPermissions(activity!!)) {
            // Asks for both fine and coarse location; the answer comes back in
            // onRequestPermissionsResult under REQUEST_CODE_PERMISSIONS.
            get<PermissionManager>().request(this, REQUEST_CODE_PERMISSIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        context?.let { appContext ->
            val gpsFilter = IntentFilter(INTENT_ACTION_GPS_ENABLED)
            gpsFilter.addCategory(Intent.CATEGORY_DEFAULT)
            // Registered on every resume and unregistered in onPause. The pairing matters because
            // unregistering a receiver that is not registered throws IllegalArgumentException.
            appContext.registerReceiver(gpsLocationReceiver, gpsFilter)

            // Once the user has been through the resolution dialog, this preference is true and
            // the settings check is no longer made on resume.
            if (!Preference.DONT_SHOW_LOCATION_SERVICE_AGAIN.getBooleanValue(appContext, false)) {
                checkLocationEnabled()
            }
        }
    }

    /**
     * Opens street view at the marker's position, using the name from its AddressNameTag and an
     * empty string when that name is null.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        marker?.hideInfoWindow()

        context?.let { context ->
            // open the street view activity

            // create the extra
            val location = marker?.position?.let { position ->
                val name = (marker.tag as AddressNameTag).name
                StreetViewActivity.newIntent(context, position, name ?: "")
            }

            // go to the activity
            startActivity(location)
        }
    }

    /**
     * A null request clears the roadside provider shown on the map.
     */
    override fun onAllstateLoaded(activeRequest: RoadsideHomeData?) {
        mapPresenter.setRoadsideAssistanceProvider(activeRequest)
    }

    override fun onExperiencingDelay() {
        // Posts only when no dialog with the shared tag is showing. Posting to the main-looper
        // handler puts the dialog on the main thread whatever thread the model calls from.
        if (dialogHelper!!.getDialog("TAG_CALL_ALLSTATE_DIALOG") == null) {
            handler.post(experiencingDelayDialogRunnable)
        }
    }

    override fun onRequestExpired() {
        // Uses the same tag check as onExperiencingDelay, so a delay dialog and an expiry dialog
        // never stack.
        if (dialogHelper!!.getDialog("TAG_CALL_ALLSTATE_DIALOG") == null) {
            handler.post(roadsideRequestExpiredDialogRunnable)
        }
    }

    //the location settings response block unless the flow was triggered, we guard against that with this boolean
    private var locationRequestSent = false

    /**
     * Needs either location permission, otherwise the focus button is hidden. The button's
     * visibility follows whether the location manager is enabled. A settings check is sent only
     * when location is off and no check has been sent during this fragment's life.
     */
    private fun checkLocationEnabled() {
        context?.let { context ->
            if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                val locationEnabled = LocationUtils.isLocationManagerEnabled(context)

                if (!locationRequestSent && !locationEnabled) {
                    // Set before the asynchronous check so repeated onResume calls do not send a
                    // second check while the first is pending.
                    locationRequestSent = true

                    // A single-update request is enough to ask the settings client whether
                    // location settings satisfy it.
                    val locationRequest = LocationRequest.create().setNumUpdates(1)
                    val locationRequestBuilder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
                    val settingsClient = LocationServices.getSettingsClient(requireActivity())

                    // The outcome is handled in onLocationRequestCompleteListener.
                    settingsClient.checkLocationSettings(locationRequestBuilder.build()).addOnCompleteListener(onLocationRequestCompleteListener)
                }

                homeViewPresenter.setUserFocusButtonVisibility(locationEnabled)
            } else {
                homeViewPresenter.setUserFocusButtonVisibility(false)
            }
        }
    }

    /**
     * getResult throws ApiException when the settings are not satisfied. Only RESOLUTION_REQUIRED
     * with a resolvable exception launches the system dialog; other status codes fall through
     * silently. The isAdded check matters because the task can complete after the fragment
     * detaches, and starting an intent sender then would fail.
     */
    private val onLocationRequestCompleteListener = OnCompleteListener<LocationSettingsResponse> { task ->
        locationRequestSent = true

        try {
            // On success the response is not needed; reaching this line means the settings are
            // already satisfied.
            task.getResult(ApiException::class.java)
        } catch (exception: ApiException) {
            when (exception.statusCode) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                    // Location settings are not satisfied. But could be fixed by showing the
                    // user a dialog.
                    if (exception is ResolvableApiException) {
                        try {
                            // Show the dialog and check the result in onActivityResult().
                            if (isAdded) {
                                // The dialog's result comes back to onActivityResult as
                                // REQUEST_CODE_LOCATION_RESOLVE.
                                startIntentSenderForResult(exception.resolution.intentSender, REQUEST_CODE_LOCATION_RESOLVE, null, 0, 0, 0, null)
                            }
                        } catch (e: IntentSender.SendIntentException) {
                            // Ignore the error.
                        }
                    }
            }
        }
    }

    /**
     * Intentionally empty; the listener contract still requires this method.
     */
    override fun onStorageSettingLoaded(hasData: Boolean) {
        // Not implemented but this must not crash.
    }

    /**
     * A new session refetches geofences and the stored sound settings.
     */
    override fun onNewSession() {
        syncData(REQUEST_CODE_API_GET_VEHICLE_GEOFENCES)
        syncData(REQUEST_CODE_API_GET_VEHICLE_SOUNDS)
    }

    override fun onPause() {
        super.onPause()
        mapPresenter.onPause()

        slidingUpPanelLayout.removePanelSlideListener(this)
        // Pairs with registerReceiver in onResume.
        context?.unregisterReceiver(gpsLocationReceiver)
    }

    override fun onStop() {
        super.onStop()
        mapPresenter.onStop()

        // The panel presenter only needs a stop call, unlike the map, which gets the full
        // lifecycle.
        homeSlidingPanelPresenter.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapPresenter.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapPresenter.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the map presenter store its own view state alongside the fragment's.
        mapPresenter.onSaveInstanceState(outState)
    }

    /**
     * Dispatches each result by the request code it was started with. Dialog results arrive here
     * because each dialog is given this fragment as its target.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The chosen id comes back in the RESULT_KEY_ASSET_ID extra. If the id is not in the
            // current map, the selection is ignored.
            REQUEST_CODE_ASSET_SELECTION -> {
                if (resultCode == Activity.RESULT_OK) {
                    previousAssetDeviceMap?.getAsset(data?.getStringExtra("RESULT_KEY_ASSET_ID"))?.let { asset ->
                        onSelectedAssetChanged(asset)
                        // Passes false because this is a user choice, not the first load.
                        mapPresenter.selectAsset(data!!.getStringExtra("RESULT_KEY_ASSET_ID"), false)
                    }
                }
            }
            REQUEST_CODE_CALL_ALLSTATE -> if (resultCode == Activity.RESULT_OK) {
                callAllstateHelper.tryCallingAllstate()
            }
            // postponeDialog runs whatever button was pressed. RESULT_OK calls for help and
            // BUTTON_NEGATIVE cancels the pending request. Any other result only postpones.
            REQUEST_CODE_EXPERIENCE_DELAY -> {
                roadsideModel?.postponeDialog()
                when (resultCode) {
                    Activity.RESULT_OK -> callAllstateHelper.tryCallingAllstate()
                    DialogInterface.BUTTON_NEGATIVE -> doCancel()
                    else -> {
                        // Do nothing
                    }
                }
            }
            // The expiry dialog has no cancel-request button, so only RESULT_OK leads to an action
            // besides postponing.
            REQUEST_CODE_REQUEST_TIMEOUT -> {
                roadsideModel?.postponeDialog(true)
                if (resultCode == Activity.RESULT_OK) {
                    callAllstateHelper.tryCallingAllstate()
                }
            }
            // Stops polling and clears the provider from the map, whatever the result code.
            REQUEST_CODE_ALLSTATE_REQUEST_CANCELLED -> {
                roadsideModel?.stopAllstateRequestPolling()
                mapPresenter.setRoadsideAssistanceProvider(null)
            }
            // Confirms a cancellation offered by the bottom sheet from doCancel(phone, name).
            REQUEST_CODE_CANCEL_REQUEST ->
                if (resultCode == Activity.RESULT_OK) {
                    doCancel()
                }
            // Whatever the user chose, the preference stops future checks on resume. The recheck
            // only updates the focus button, because locationRequestSent stays true and blocks
            // another request.
            REQUEST_CODE_LOCATION_RESOLVE -> {
                context?.let { Preference.DONT_SHOW_LOCATION_SERVICE_AGAIN.setValue(it, true) }
                checkLocationEnabled()
            }
        }
    }

    /**
     * Shows a progress dialog that onRequestCancelled dismisses once the model reports the
     * cancellation.
     */
    private fun doCancel() {
        dialogHelper?.showProgress(R.string.canceling)
        roadsideModel?.cancelCurrentRequest()
    }

    /**
     * The tag check keeps a second bottom sheet from opening. The sheet is shown in the parent
     * fragment manager, and its result returns here as REQUEST_CODE_CANCEL_REQUEST.
     */
    fun doCancel(phone: String?, name: String?) {
        if (fragmentManager?.findFragmentByTag(RoadsideRequestOptionBottomSheetFragment.TAG) == null) {
            val message = getString(R.string.call_to, name)
            val fragment = RoadsideRequestOptionBottomSheetFragment.newInstance(phone, message)
            fragment.setTargetFragment(this, REQUEST_CODE_CANCEL_REQUEST)
            fragmentManager?.let { fragment.show(it, RoadsideRequestOptionBottomSheetFragment.TAG) }
        }
    }

    /**
     * After the location permission request, the map config is rebuilt so its initial camera uses
     * the possibly newly available user position. The call helper's code is passed to super and
     * then to the helper.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                // reconfigure the camera to now take into account that we
                // may now be able to see the users location
                val mapConfig = mapPresenter.getMapConfig().edit()
                        .initialCamera(get<GoogleApiClientHelper>().lastUserLatLng).build()
                mapPresenter.setMapConfig(mapConfig)
            }
            CallAllstateHelper.REQUEST_CODE_REQUEST_PERMISSIONS -> {
                // permission result
                Log.d(this.TAG, "Got unexpected permission result: $requestCode")
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                callAllstateHelper.onRequestPermissionsResult(requestCode)
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onSelectionClicked() {
        // Guarded by isResumed so a tap during a transition does not open the selector.
        if (isResumed) {
            trackEvent(Event.HOME_SCREEN_DEVICE_SELECTOR_TAPPED)
            context?.let { startActivityForResult(AssetSelectorActivity.newIntent(context!!), REQUEST_CODE_ASSET_SELECTION) }
        }
    }

    override fun onMenuClicked() {
        // Assumes the host activity is a HomeActivity.
        trackEvent(Event.HOME_SCREEN_NAVIGATION_MENU_TAPPED)
        (activity as HomeActivity).onMenuPressed()
    }

    /**
     * Returns true when the press was consumed. From EXPANDED it goes to COLLAPSED or ANCHORED
     * depending on the resource flag. From ANCHORED it goes to COLLAPSED only when the flag is
     * set. Everything else returns false for default handling. The presenters are told before
     * panelState is assigned.
     */
    override fun onBackPressed(): Boolean {
        if (slidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            if (resources.getBoolean(R.bool.home_sliding_panel_should_collapse_on_back_pressed)) {
                onPanelStateChanged(slidingUpPanelLayout, SlidingUpPanelLayout.PanelState.EXPANDED, SlidingUpPanelLayout.PanelState.COLLAPSED)
                slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            } else {
                onPanelStateChanged(slidingUpPanelLayout, SlidingUpPanelLayout.PanelState.EXPANDED, SlidingUpPanelLayout.PanelState.ANCHORED)
                slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.ANCHORED
            }
            return true
        } else if (slidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.ANCHORED) {
            if (resources.getBoolean(R.bool.home_sliding_panel_should_collapse_on_back_pressed)) {
                onPanelStateChanged(slidingUpPanelLayout, SlidingUpPanelLayout.PanelState.ANCHORED, SlidingUpPanelLayout.PanelState.COLLAPSED)
                slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                return true
            }
        }
        return false
    }

    /**
     * Each request code enqueues its own asynchronous call. Results are persisted or reported by
     * the callbacks, not returned here, and unknown codes do nothing.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_GET_VEHICLE_GEOFENCES -> {
                val geofences = get<MojioClient>().rest().geofences
                // DataPersistingCallback receives app from the base class together with a tag and
                // a label for this call.
                geofences.enqueue(DataPersistingCallback(app, this.TAG, "GetGeofences"))
            }
            REQUEST_CODE_API_GET_VEHICLE_SOUNDS -> {
                // Skipped entirely when no primary user id is stored. The vehicle and geofence
                // sound settings are read as two separate user-storage keys.
                Preference.PRIMARY_USER.getValue(requireContext())?.let { userId ->
                    val storageCall = get<MojioClient>().storage().getStorageValue(Resource.USER.path, userId, "Motion.Sound.Vehicles")
                    storageCall.enqueue(SoundVehicleStorageUpdateDataPersistingCallback(app!!, "Motion.Sound.Vehicles", EmptyCallback(context, this.TAG, "GetVehiclesSound")))

                    val geofenceCall = get<MojioClient>().storage().getStorageValue(Resource.USER.path, userId, "Motion.Sound.Geofences")
                    geofenceCall.enqueue(SoundGeofenceStorageUpdateDataPersistingCallback(app!!, "Motion.Sound.Geofences", EmptyCallback(context, this.TAG, "GetGeofenceSound")))
                }
            }
            REQUEST_CODE_API_GET_VEHICLE_ACTIVITIES -> {
                // Results come back through onApiGetVehicleActivitiesSuccess.
                get<MojioClient>().rest().vehicleActivityStream.enqueue(GetVehicleActivitiesCallback(this, requestCode, false))
            }
            REQUEST_CODE_API_OPIS_INIT -> {
                // Runs only when the feature check passes and app is available; success and
                // failure are only logged.
                if (context?.let { supportOpis(it) } == true) {
                    Log.d(this.TAG, "OPIS Service initializing...")
                    if (app != null) {
                        val opisApi = get<MojioClient>().opisApi
                        val call = opisApi!!.init()
                        call.enqueue(OpisInitCallback(this, requestCode))
                    }
                }
            }
        }
    }

    /**
     * Hands out the child fragment manager to whoever asks through this callback.
     */
    override fun fragmentManager(): FragmentManager {
        return childFragmentManager
    }

    /**
     * The consumed flag returned by onBackPressed is dropped here.
     */
    override fun onArrowBackPressed() {
        onBackPressed()
    }

    override fun pauseMap() {
        mapPresenter.onPause()
    }

    override fun resumeMap() {
        mapPresenter.onResume()
    }

    override fun onPanelExpanded() {
        // The navigation drawer is disabled while the panel is expanded and enabled again when it
        // collapses.
        homeActivity?.enableNavDrawer(false)
    }

    override fun onPanelCollapsed() {
        homeActivity?.enableNavDrawer(true)
    }

    /**
     * Does nothing unless the selected asset is a vehicle.
     */
    override fun onCarImagePlaceholderPressed() {
        selectedAsset?.let {
            if (it.isVehicle) {
                context?.let { context ->
                    startActivity(
                            CarImageSelectionActivity.newIntent(context, selectedAsset?.vehicle!!.vehicle.id))
                }
            }
        }
    }

    /**
     * Chooses the analytics event from the target fragment's class name in EXTRA_FRAGMENT_NAME.
     * Unknown names send no event, but the activity is still started.
     */
    override fun onCarOverviewClicked(intent: Intent?) {
        intent?.let {
            val fragmentName = intent.getStringExtra("EXTRA_FRAGMENT_NAME")
            when (fragmentName) {
                SettingsWifiFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_HOTSPOT_TAPPED)
                CarStatusBatteryDetailFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_BATTERY_TAPPED)
                DtcListFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_DTC_TAPPED)
                SettingsFuelFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_FUEL_TAPPED)
                RecallsListFragment::class.java.name -> trackEvent(Event.CAR_OVERVIEW_RECALLS_TAPPED)
            }
            startActivity(it)
        }
    }

    /**
     * Callback from the asset device map loader.
     *
     * @param assetDeviceMap The loaded assets and devices.
     * @param isFirstLoad Whether this is the first load.
     */
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // Stored first so onSelectedAssetChanged and the selectedAsset setter resolve devices
        // against this new map.
        previousAssetDeviceMap = assetDeviceMap

        // Saves how many devices report CONNECTED. For example, three devices with two connected
        // store 2, and a null map stores 0.
        Preference.CONNECTED_DEVICES_COUNT.setValue(
                requireContext(),
                assetDeviceMap?.getDeviceConnectionList(requireContext())?.filter {
                    it.connectionState == DeviceConnection.ConnectionState.CONNECTED
                }?.size ?: 0
        )

        val currentAsset: Asset?
        currentAsset = context?.let {
            // Prefers the persisted SELECTED_ASSET if it is still in the map, otherwise the best
            // candidate. Without a context, the candidate is used directly.
            assetDeviceMap?.getAsset(Preference.SELECTED_ASSET.getValue(it)) ?: findNextBestAssetToSelect(assetDeviceMap?.assets)
        } ?: findNextBestAssetToSelect(assetDeviceMap?.assets)

        //Should make sure if selectedAsset has changed, that we call all the plumbing
        if (selectedAsset?.id != currentAsset?.id && currentAsset?.id != null) {
            // The full change path runs only for a new, non-null id. Otherwise the asset is just
            // assigned, which refreshes the object for the same id or stores null, both through
            // the setter.
            onSelectedAssetChanged(currentAsset)
        } else {
            selectedAsset = currentAsset
        }


        // When the selected id is missing from the list, null is passed on. loadCurrentTrip then
        // tears down the trip loaders, and the unplug check does nothing.
        assetDeviceMap?.assets?.let { assets ->
            assets.firstOrNull {
                it.id == selectedAsset?.id
            }.let {
                loadVehicleActivitiesIfUnplugged(it)
                loadCurrentTrip(it)

                // Saves the vehicle's derived state for use outside this screen.
                if (it?.isVehicle == true) {
                    it.vehicle?.let { decoratedVehicle ->
                        Preference.VEHICLE_STATUS.setValue(requireContext(),
                                VehicleState.fromVehicle(requireContext(), decoratedVehicle.vehicle).toString())
                    }
                }

            }
        }

        // Find and set the image Urls
        updateImagesInMap(assetDeviceMap?.assets)
        //tell map presenter there is an assetDeviceMap
        mapPresenter.setAssetDeviceMap(assetDeviceMap, isFirstLoad)

        if (isFirstLoad) {
            // On the first load the map selects the asset itself; later loads keep whatever the
            // map already has selected.
            mapPresenter.selectAsset(selectedAsset?.id, isFirstLoad)
        }
        // Device is null when no asset is selected or the map has no device for it.
        val device = selectedAsset?.let { asset -> assetDeviceMap?.getDeviceWithAssetId(asset.id) }
        //update HomeSlidingPanel's data
        homeSlidingPanelPresenter.updateData(selectedAsset, device)
        // We need to call this in case user was referred to selected a new vehicle through the image capture flow.
        homeSlidingPanelPresenter.refreshVehicleImage()
    }

    /**
     * A null context counts as unplugged because of the `!= false` test. For example, three
     * reloads while unplugged fetch activities once; a plugged-in reload resets the latch, and the
     * next unplug fetches again.
     */
    private fun loadVehicleActivitiesIfUnplugged(currentAsset: Asset?) {

        if (currentAsset != null) {

            //When vehicle is first unplugged, we want to set the subtitle according to vehicle
            // activity. Getting activity history could possibly come back really quickly so spamming
            // the API with this call isn't desired.
            when {
                context?.let { VehicleUtils.isAssetVehicleUnplugged(it, currentAsset) } != false -> {
                    if (!isVehicleStillUnplugged) {
                        isVehicleStillUnplugged = true
                        syncData(REQUEST_CODE_API_GET_VEHICLE_ACTIVITIES)
                    }
                }
                else -> isVehicleStillUnplugged = false
            }
        }

    }


    /**
     * Takes the first REMOVE activity in the list's order. With no such activity, no location name
     * or a null list, the panel falls back to a subtitle built from the vehicle and trip.
     */
    override fun onApiGetVehicleActivitiesSuccess(activities: List<ActivityObject>?) {
        val unplugObject = activities?.firstOrNull { ActivityObjectUtils.getActivityType(it) == ActivityObjectType.REMOVE }

        val unplugSubtitle = unplugObject?.location?.name ?: homeSlidingPanelPresenter.getLocationSubtitleFromCurrentVehicleAndTrip()
        homeSlidingPanelPresenter.setSubtitle(unplugSubtitle)
    }

    /**
     * Reset the camera to the current location of the vehicle
     */
    override fun onBtnReCenterClicked() {
        // Resets the camera to the vehicle's current position.
        mapPresenter.zoomToSelectedAsset()
    }

    /**
     * Called when the satellite fab is pressed
     */
    override fun onFabSatelliteViewClicked() {
        trackEvent(Event.HOME_SCREEN_SATELLITE_VIEW_TAPPED)
        mapPresenter.toggleSatelliteView()
        // Reads the map type after toggling so the buttons show the map's real state.
        val isSatellite = mapPresenter.getMapType() == GoogleMap.MAP_TYPE_SATELLITE
        homeViewPresenter.setSatelliteMode(isSatellite)
    }

    /**
     * Called when the fab street view is clicked
     */
    override fun onFabStreetViewClicked() {
        mapPresenter.onStreetFabClicked()
    }

    /**
     * A long press fits every asset; a short press zooms to the user only when a user location is
     * known.
     */
    override fun onFabFocusClicked(longClick: Boolean) {
        trackEvent(Event.HOME_SCREEN_GPS_LOCATE_TAPPED)
        if (longClick) {
            mapPresenter.zoomToAllAssets()
        } else {
            if (mapPresenter.userLocation != null) {
                mapPresenter.zoomToUser()
            }
        }
    }

    /**
     * Open Parking Activity...
     */
    override fun onFabActionClicked() {
        // Opens the parking screen.
        context?.let {
            startActivity(ParkingActivity.newIntent(it))
        }
    }

    /**
     * Updates the map according to the height of the sliding panel
     *
     * @param panel The sliding up panel
     * @param slideOffset The slide offset, a value between 0 and 1 (0 = collapsed, 1 = expanded)
     */
    override fun onPanelSlide(panel: View?, slideOffset: Float) {
        // once the panel is sliding, handle the panel related actions
        homeSlidingPanelPresenter.onPanelSlide(slideOffset)

        // if the panel has been laid out already then perform the map adjustment
        panel?.also {
            if (panel.top == 0) {
                // panel hasn't been laid out yet
                resources.getDimension(R.dimen.home_pager_height)
                resources.getDimension(R.dimen.home_slidingpanel_collapsed_height)
            } else {
                // the device's height minus the top of the panel and the
                // height of the navigation bar
                val mapMargin: Float = resources.displayMetrics.heightPixels - panel.top - bottomNavLayoutHeight
                if (resources.getDimension(R.dimen.home_sliding_panel_anchor_in_dp) > 0) {
                    // avoids this being called if the panel is fully expanded
                    if (slideOffset != 1f)
                        mapPresenter.onPanelSlide(mapMargin)
                }
            }
        }
    }

    /**
     * On ANCHORED, computes the pager height as a share of the slidable height and replays it
     * through onPanelSlide with a null panel, so only the panel presenter moves. For example, 400
     * / (2000 − 200 − 112) ≈ 0.237. All three presenters then receive the transition. Callers in
     * this class pass slidingUpPanelLayout, which the cast needs.
     */
    override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
        if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
            val paddingInPx: Float = resources.getDimension(R.dimen.home_pager_height)
            val slidingPanelPercentPadding =
                    paddingInPx / (resources.displayMetrics.heightPixels - resources.getDimension(R.dimen.home_slidingpanel_collapsed_height) - resources.getDimension(R.dimen.navigation_tabs_height))

            onPanelSlide(null, slidingPanelPercentPadding)
        }

        homeSlidingPanelPresenter.setPanelState(panel as SlidingUpPanelLayout, previousState, newState)
        homeViewPresenter.setPanelState(previousState, newState)
        mapPresenter.setPanelState(previousState, newState)

    }

    /*
     ********************************************************************************
     * loader callbacks
     ********************************************************************************
     */

    /**
     * Callback for the trip polyline loader
     *
     * @param tripId The trip id from the backend
     * @param tripPolyline the polyline data from the backend
     */
    override fun onTripPolylineLoaded(tripId: String?, tripPolyline: TripPolyline?) {
        // A null polyline clears the route on the map.
        mapPresenter.setTripPolyline(tripPolyline)

        //try to see if we show the user the new car scan splash screen
        if (this.selectedAsset != null && selectedAsset?.isVehicle == true) {
            // The new-user car image flow is tried only for a vehicle asset.
            context?.let { context ->
                CarImageSelectionFlowHelper.tryStartNewUserFlow(context, selectedAsset!!.vehicle!!.vehicle.id)
            }

        }
    }

    override fun onTripLoaded(tripId: String?, trip: Trip?, isFirstLoad: Boolean) {
        // Sets the current trip on the sliding panel presenter.
        homeSlidingPanelPresenter.currentTrip = trip
    }

    override fun onOpisInitSuccess(userTicket: String?) {
        Log.d(this.TAG, "OPIS Service is ready")
    }

    override fun onOpisInitError(call: Call<String>?, response: Response<String>?) {
        Log.w(this.TAG, "OPIS Service isn't ready")
    }

    /*
     ********************************************************************************
     * View Callbacks
     ********************************************************************************
     */
    override fun onGeofenceListLoaded(geofenceList: List<Geofence>?) {
        // Keeps the list and forwards it to the map.
        this.geofenceList = geofenceList
        mapPresenter.setGeofences(geofenceList)
    }

    /**
     * Pass through event, to SlidingPanelPresenter
     */
    override fun onAssetSelectedFromMap(asset: Asset?) {
        // A marker tap goes through the same selection path as the selector screen.
        onSelectedAssetChanged(asset)
    }

    override fun onBitmapsLoaded(asset: Asset, bitmapMap: HashMap<AssetStatus, Bitmap?>) {
        // Bitmaps arrive from the targets created in updateImagesInMap, per asset and status.
        mapPresenter.loadBitmapsIntoMap(asset.id!!, bitmapMap)
    }



    override fun context(): Context? {
        return context
    }

    /**
     * Order matters: the setter runs first and may create the roadside model, then the preference,
     * the model, the activity, the panel and the image flow are updated. The analytics event fires
     * for any non-null asset, including automatic selection from the loader.
     */
    private fun onSelectedAssetChanged(asset: Asset?) {
        selectedAsset = asset

        if (selectedAsset != null) {
            trackEvent(Event.HOME_SCREEN_CAR_DEVICE_ICON_TAPPED)
        }

        // On a real change, the scan animation flag is reset and the new id is saved. A null
        // selection stores a null id.
        if (Preference.SELECTED_ASSET.getValue(context!!) != selectedAsset?.id) {
            Preference.SHOW_VEHICLE_SCAN_FULL_SCREEN_ANIMATION.setValue(context!!, true)
            Preference.SELECTED_ASSET.setValue(context!!, selectedAsset?.id)
        }

        //selected asset has changed, need to update the plumbing
        selectedAsset?.id?.let { roadsideModel?.onAssetChanged(it, previousAssetDeviceMap?.getDeviceWithAssetId(it)?.id) }

        homeActivity?.onSelectedAssetChanged(asset)
        homeSlidingPanelPresenter.setSelectedAsset(selectedAsset, previousAssetDeviceMap?.getDeviceWithAssetId(selectedAsset?.id))
        selectedAsset?.vehicle?.vehicle?.id?.let { CarImageSelectionFlowHelper.tryStartExistingUserFlow(context!!, it) }
    }


    /**
     * After initial layout, calculate and set the position of the drag handle so
     * that some of the map shows below the collapsed drawer.
     */
    private val calculatedAnchorPoint: Float
        get() {
            // Returns 0 without an activity. Otherwise the anchor dimension is divided by the
            // screen height minus the collapsed panel height. For example, 300 / (2000 − 200) ≈
            // 0.167 of the slidable range.
            return if (activity == null) {
                0f
            } else {
                val heightToShowOnMap = resources.getDimension(R.dimen.home_sliding_panel_anchor_in_dp)
                val collapsedHeight = slidingUpPanelLayout.panelHeight
                val maxHeight = resources.displayMetrics.heightPixels
                (heightToShowOnMap / (maxHeight - collapsedHeight))
            }
        }

    /**
     * Looks to see if a trip is currently going on for the selected asset
     */
    private fun loadCurrentTrip(asset: Asset?) {
        // Handles the selected asset's current trip. While it is driving, online or offline, the
        // polyline network call is enqueued on every load. The database loaders are restarted only
        // when the trip id changes. Otherwise the loaders are destroyed and the trip state is
        // cleared.
        var polylineCall: Call<Polyline>? = null

        val vehicle = asset?.vehicle?.vehicle
        // Null when the fragment has no context; the driving check below then fails.
        val state = context?.let { VehicleState.fromVehicle(context!!, vehicle) }

        // if there is a current trip and we believe the vehicle is driving (online or offline)
        if (vehicle?.currentTrip != null && (state == VehicleState.DRIVING || state == VehicleState.DRIVING_BUT_OFFLINE)) {
            //kick off the call to the backend for the trip polyline
            get<MojioClient>().rest()?.let { api ->
                polylineCall = api.getTripPolyline(vehicle.id, vehicle.currentTrip)
            }

            // enqueue the call to reach out to the backend
            polylineCall!!.enqueue(PolylineDataPersistingCallback(app!!, vehicle.currentTrip,
                    DataPersistingCallback<Polyline>(app, this.TAG, "GetTripPolyline")))

            //use the loader manager to reach out to the db for the trip polyline
            if (lastTripId != vehicle.currentTrip) {
                // Restarting with the new trip id replaces the previous trip's loaders.
                context?.let {
                    loaderManager.restartLoader(LOADER_ID_TRIP_POLYLINE, TripPolylineLoaderCallbacks.newArguments(vehicle.currentTrip), TripPolylineLoaderCallbacks(it, this))
                    loaderManager.restartLoader(LOADER_ID_CURRENT_TRIP, TripLoaderCallbacks.newArguments(vehicle.currentTrip), TripLoaderCallbacks(it, this))
                }
                lastTripId = vehicle.currentTrip
            }
        } else {
            //no current trip, stop the loader callbacks
            loaderManager.destroyLoader(LOADER_ID_TRIP_POLYLINE)
            // destroyLoader is harmless when no loader with that id exists.
            loaderManager.destroyLoader(LOADER_ID_CURRENT_TRIP)

            // A trip counts as completed only when one was being tracked and the vehicle now
            // reports no current trip. An asset that is not a vehicle clears the trip without this
            // call.
            if (lastTripId != null && vehicle != null && vehicle.currentTrip == null) {
                homeSlidingPanelPresenter.onTripCompleted(vehicle.id)
            }
            lastTripId = null
            //tell the presenters there is no current trip
            mapPresenter.setTripPolyline(null)
            // Clears the trip from the panel, as the polyline is cleared from the map just above.
            homeSlidingPanelPresenter.currentTrip = null
        }
    }

    /**
     * When the selected asset has become disconnected and we need to select the next best choice
     *
     *
     * We are using "best candidate" to choose the next asset if it has been disconnected or deleted
     * (if the current selected asset exists in getData()).
     *
     * @return a vehicle also "connected" or null
     */
    private fun findNextBestAssetToSelect(assets: List<Asset>?): Asset? {
        // Picks the asset with the latest contact time that has a GPS-locked location. For
        // example, A at 100 (locked), B at 200 (no location) and C at 150 (locked) yield C. A null
        // contact time counts as 0 and never wins. On ties the earlier asset stays. An empty or
        // null list returns null.
        assets?.let {
            var bestCandidate: Asset? = null
            val itr: Iterator<Asset> = assets.iterator()
            // all this is doing is finding the Vehicle that has the most recent vehicle last contact
            while (itr.hasNext()) {
                val candidate = itr.next()
                if ((candidate.lastContactTimeAsLong
                                ?: 0) > (bestCandidate?.lastContactTimeAsLong ?: 0) && candidate.location != null &&
                        LocationUtils.isGPSLocked(candidate.location!!)) {
                    bestCandidate = candidate
                }
            }
            return bestCandidate
        }
        return null
    }

    /**
     * Dismisses the progress from doCancel and shows a dialog with only a close button, whose
     * result returns as REQUEST_CODE_ALLSTATE_REQUEST_CANCELLED. It also clears the stored dialog
     * time for this request and vehicle.
     */
    override fun onRequestCancelled(requestId: String) {
        dialogHelper?.dismissProgress()
        showAllstateDialog(R.string.home_allstate_request_cancellation,
                R.string.home_allstate_request_cancellation_msg,
                0,
                R.string.close,
                0,
                REQUEST_CODE_ALLSTATE_REQUEST_CANCELLED)

        selectedAsset?.vehicle?.vehicle?.id?.let { AllStateUtils.clearTimeToShowDialog(context!!, requestId, it) }
    }

    /**
     * Reloads marker images only for assets whose url, colour or icon differ from the cached
     * details. The profile url is always taken from the stored vehicle image.
     */
    private fun updateImagesInMap(assets: List<Asset>?) {
        val assetsToLoadImages = ArrayList<Asset>()

        assets?.forEach { asset ->
            val displayDetails = if (asset.displayDetails != null) {
                asset.displayDetails!!
            } else {
                DisplayDetails()
            }

            val assetId = asset.id!!
            val vehicle = VehiclesStorage.getVehicle(assetId)
            val currentVehicleProfileUrl = vehicle?.vehicleImage?.url

            // All cached fields match both the asset's details and the stored vehicle url, so the
            // image is left as is and the markers do not flicker.
            if (assetDisplayDetailsMap[assetId] != null
                    && assetDisplayDetailsMap[assetId]?.profileImageUrl == displayDetails.profileImageUrl
                    && assetDisplayDetailsMap[assetId]?.profileImageUrl == currentVehicleProfileUrl
                    && assetDisplayDetailsMap[assetId]?.color == displayDetails.color
                    && assetDisplayDetailsMap[assetId]?.icon == displayDetails.icon) {
                // nothing to change so this may be a call to keep from refresh flickering
            } else {
                if (assetDisplayDetailsMap[assetId]?.profileImageUrl != currentVehicleProfileUrl) {
                    // if the vehicle image is different that what is in the assetDisplayDetails then lets just use that
                    // this makes it so that we don't need to wait for device to update and one needs to fix all devices if
                    // someone ever switches devices.
                    displayDetails.profileImageUrl = currentVehicleProfileUrl
                    // Also updates the cached entry, if there is one, so the next comparison
                    // matches.
                    assetDisplayDetailsMap[assetId]?.profileImageUrl = currentVehicleProfileUrl
                }

                // if we have a color that is cached then keep it coming from the default color, once the setting is saved persent the real cached color
                if (assetDisplayDetailsMap[assetId] == null || AssetColor.DEFAULT.key != displayDetails.color) {
                    // The cache is replaced unless an entry exists and the incoming colour is the
                    // DEFAULT key. In that case the cached colour is kept until a real colour
                    // arrives.
                    assetDisplayDetailsMap[assetId] = displayDetails
                }

                // Only changed assets get a new image load.
                assetsToLoadImages.add(asset)
            }
        }


        // add an image target to the map that is map for when the image is loaded into a bitmap
        assetsToLoadImages.forEach { it ->
            val key = it.id!!
            // A new target replaces any previous one for this asset, so an older load no longer
            // has a strong reference.
            imageTargetMap[key] = PicassoLoadBubbleIconsTarget(this, it, MapMarkerUtils.IconSize.LARGE)
            picasso?.loadFrom(assetDisplayDetailsMap[key], imageTargetMap[key])
        }
    }

    /**
     * A string id of 0 turns that button off (null). The tag check prevents a second copy, and the
     * target fragment receives the result under requestCode.
     */
    private fun showAllstateDialog(titleStrId: Int, msgStrId: Int, actionStrId: Int, cancelStrId: Int, cancelRequestStrId: Int, requestCode: Int) {
        if (fragmentManager!!.findFragmentByTag("TAG_CALL_ALLSTATE_DIALOG") == null) {
            val dialog = AlertDialogFragment.newInstance(
                    titleStrId,
                    getString(msgStrId),
                    if (actionStrId == 0) null else getString(actionStrId),
                    getString(cancelStrId),
                    if (cancelRequestStrId == 0) null else getString(cancelRequestStrId),
                    false)
            dialog.setTargetFragment(this, requestCode)
            dialog.show(fragmentManager!!, "TAG_CALL_ALLSTATE_DIALOG")
        }
    }

    /**
     * Request codes share one range across permissions, syncData and activity results. Loader ids
     * are a separate set.
     */
    companion object {
        val TAG: String = HomeFragment::class.java.simpleName
        private const val REQUEST_CODE_PERMISSIONS = 0
        private const val REQUEST_CODE_API_GET_VEHICLE_GEOFENCES = 1
        private const val REQUEST_CODE_API_GET_VEHICLE_SOUNDS = 5
        private const val REQUEST_CODE_API_GET_VEHICLE_ACTIVITIES = 6
        private const val REQUEST_CODE_API_OPIS_INIT = 9
        private const val REQUEST_CODE_ASSET_SELECTION = 11
        private const val REQUEST_CODE_EXPERIENCE_DELAY = 12
        private const val REQUEST_CODE_CANCEL_REQUEST = 13
        private const val REQUEST_CODE_CALL_ALLSTATE = 14
        private const val REQUEST_CODE_REQUEST_TIMEOUT = 15
        private const val REQUEST_CODE_ALLSTATE_REQUEST_CANCELLED = 16
        const val STATUS_BAR_HEIGHT = 24
        private const val LOADER_ID_ASSET_DEVICE_MAP = 2
        private const val LOADER_ID_TRIP_POLYLINE = 3
        private const val LOADER_ID_CURRENT_TRIP = 8
        private const val REQUEST_CODE_LOCATION_RESOLVE = 17

        fun newInstance(): HomeFragment {
            return HomeFragment()
        }

        /**
         * System broadcast action whose enabled extra reports the GPS state.
         */
        private const val INTENT_ACTION_GPS_ENABLED = "android.location.GPS_ENABLED_CHANGE"
    }

    /**
     * Bound to the main looper so posted dialog runnables run on the UI thread.
     */
    private var handler = Handler(Looper.getMainLooper())

    /**
     * Three buttons: call for help, wait, and cancel the request; the result returns as
     * REQUEST_CODE_EXPERIENCE_DELAY.
     */
    private val experiencingDelayDialogRunnable = Runnable {
        showAllstateDialog(
                R.string.home_allstate_experiencing_delays,
                R.string.home_allstate_experiencing_delays_msg,
                R.string.roadside_assistance_call_allstate,
                R.string.wait,
                R.string.home_allstate_cancel_request,
                REQUEST_CODE_EXPERIENCE_DELAY)
    }

    /**
     * Same title but no cancel-request button; the result returns as REQUEST_CODE_REQUEST_TIMEOUT.
     */
    private val roadsideRequestExpiredDialogRunnable = Runnable {
        showAllstateDialog(
                R.string.home_allstate_experiencing_delays,
                R.string.home_allstate_experiencing_delays_expired_msg,
                R.string.roadside_assistance_call_allstate,
                R.string.dismiss,
                0,
                REQUEST_CODE_REQUEST_TIMEOUT)
    }

    /**
     * A missing enabled extra counts as disabled. Disabling hides the focus button and clears the
     * map's user location so no stale position is used.
     */
    private var gpsLocationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.action?.let {
                if (it.matches(Regex(INTENT_ACTION_GPS_ENABLED))) {
                    if (intent.getBooleanExtra("enabled", false)) {
                        homeViewPresenter.setUserFocusButtonVisibility(true)
                    } else {
                        homeViewPresenter.setUserFocusButtonVisibility(false)
                        mapPresenter.userLocation = null
                    }
                }
            }
        }
    }
}
