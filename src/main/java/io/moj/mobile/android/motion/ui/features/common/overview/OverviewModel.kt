/*
 * Builds and keeps the data behind an overview screen's contextual cards for one selected asset.
 * It merges database loader results and web API responses into one ContextualCardsHolder.Data and
 * pushes that data to the owning fragment on each change. Work is requested through sync with a
 * bit mask of flags plus local and remote switches. Local restarts Android loaders that read
 * persisted rows, and remote enqueues API calls whose persisting callbacks store results for those
 * loaders. Order matters: init loads the asset-device map, and its first delivery loads geofences
 * and calls onAssetChanged, which builds data. Only after that can the per-asset flags run,
 * because they need selectedAsset and data to be non-null.
 */
package io.moj.mobile.android.motion.ui.features.common.overview

import android.location.Location
import android.os.Bundle
import android.os.Handler
import io.moj.java.sdk.Query
import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.model.values.VinDetails
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.EmptyCallback
import io.moj.mobile.android.motion.data.callback.GetServiceScheduleCallback
import io.moj.mobile.android.motion.data.callback.GetTripsCallback
import io.moj.mobile.android.motion.data.callback.GetVinDetailsCallback
import io.moj.mobile.android.motion.data.callback.OpisGasStationsCallback
import io.moj.mobile.android.motion.data.callback.SosContactsDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.GeofencesLoaderCallback
import io.moj.mobile.android.motion.data.loader.SosContactsLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.TripsLoaderCallback
import io.moj.mobile.android.motion.data.loader.VinRecordLoaderCallback
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.model.opis.UserTicket
import io.moj.mobile.android.motion.data.model.sos.SosContact
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.helper.supportDriverScoring
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.common.BaseViewModel
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.home.contextualcard.ContextualCardsHolder
import io.moj.mobile.android.motion.ui.home.contextualcard.RoadsideCardData
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachineGeneric
import io.moj.mobile.android.motion.util.extension.app
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.io.db.Order
import io.moj.mobile.module.utility.android.io.db.Selection
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response

/**
 * T is the hosting fragment. It must implement the trip, gas-station, VIN-details and
 * service-schedule web listeners because those API callbacks are built with the fragment, not this
 * model, as their listener. It must also implement OverviewListener so card data and VIN records
 * can be pushed to it.
 */
class OverviewModel<T>(
    f: T,
    assetDeviceIds: Pair<String, String?>
) : BaseViewModel<T>(f, assetDeviceIds),
    GeofencesLoaderCallback.Listener, VinRecordLoaderCallback.Listener,
    GetTripsCallback.Listener, OpisGasStationsCallback.Listener, TripsLoaderCallback.Listener,
    SosContactsLoaderCallbacks.Listener, GetVinDetailsCallback.Listener,
    AllstateCardLoaderCallbacks.Listener, GetServiceScheduleCallback.Listener
        where T : BaseFragment,
              T : GetTripsCallback.Listener,
              T : OpisGasStationsCallback.Listener,
              T : OverviewModel.OverviewListener,
              T : GetVinDetailsCallback.Listener,
              T : GetServiceScheduleCallback.Listener {

    companion object {

        /**
         * Loader ids are all distinct, so restartLoader or destroyLoader on one never replaces
         * another. Ids 1 and 2 also serve as the ASSETS and GEOFENCES flag bits below.
         */
        private const val LOADER_ID_SERVICE_SCHEDULE = 7
        private const val LOADER_ID_SOS_CONTACTS = 6
        private const val LOADER_ID_TRIPS = 5
        private const val LOADER_ID_SERVICE_REQUEST = 4
        private const val LOADER_ID_VIN_RECORDS = 3
        private const val LOADER_ID_ASSET_DEVICE_MAP = 1
        private const val LOADER_ID_GEOFENCES = 2

        /**
         * Request codes handed to the web callbacks together with their listener.
         */
        private const val RC_API_GET_SERVICE_SCHEDULE = 5
        private const val RC_API_GET_VEHICLE_VIN_DETAILS = 4
        private const val RC_API_GET_VEHICLE_TRIPS = 3
        private const val REQUEST_CODE_API_GET_TRIP = 6
        private const val REQUEST_CODE_API_OPIS_GAS_STATIONS_FOR_LOW_FUEL = 1

        /**
         * Delay in milliseconds before the single retry of a failed gas-station lookup.
         */
        private const val OPIS_RETRY_DELAY = 3_000L

        /**
         * Sync flag bits. Each is a separate power of two from 16 to 256, so they combine with or
         * and never overlap the ASSETS bit 1 or the GEOFENCES bit 2.
         */
        const val SERVICE_SCHEDULE = 1 shl 8
        private const val ROADSIDE_ASSISTANCE_DATA = 1 shl 6
        private const val SOS_CONTACTS = 1 shl 7
        private const val VEHICLE_TRIPS = 1 shl 5
        private const val VIN_RECORDS = 1 shl 4

        val TAG: String = OverviewModel::class.java.simpleName

        private const val RC_API_GET_RECENT_NOTIFICATION_EVENTS = 1


        /**
         * ASSETS and GEOFENCES reuse loader ids 1 and 2 as flag values. Both are single bits, so
         * matches keeps them apart from the shifted flags.
         */
        private const val ASSETS = LOADER_ID_ASSET_DEVICE_MAP
        private const val GEOFENCES = LOADER_ID_GEOFENCES
    }

    // Card state for the current asset. Null assignments are ignored, so once built it never
    // returns to null. Each non-null assignment, including every updateData, notifies the fragment
    // and calls refreshApiCalls.
    var data: ContextualCardsHolder.Data? = null
        set(value) {
            if (value != null) {
                field = value
                fragment?.onContextualCardDataUpdated(value)
                refreshApiCalls()
            }
        }

    // Null until applyAsset has built data, and this gates every per-asset branch in sync.
    private val selectedAsset: Asset?
        get() = data?.currentAsset?.first

    // Set on the first gas-station error and never cleared here, so at most one retry is scheduled
    // over the model's lifetime.
    private var opisRetry = false

    // Tracks whether trips came from the database and from the server. It starts with an empty
    // list and is reset on each asset change.
    private val tripSyncStateMachine = DataSyncStateMachineGeneric<List<Trip>>(listOf())

    // Created with the no-argument constructor, so it posts to the looper of the thread that
    // constructs the model.
    private val opisRetryHandler = Handler()

    // Only the asset-device map loader starts here; everything else waits for its first delivery.
    init {
        sync(ASSETS)
    }

    // Without a loaded asset-device map there is nothing to apply, so only the trip state is
    // reset. onAssetDeviceMapLoaded calls this again on first load, once the map exists.
    override fun onAssetChanged(assetId: String, deviceId: String?) {
        super.onAssetChanged(assetId, deviceId)

        if (assetDeviceMap != null) {
            // Clears data.trips so trips shown for the previously selected asset are dropped until
            // new ones load.
            applyAsset(refreshTrips = true)
            // The combined mask is 16 + 32 + 64 + 128 + 256 = 496, which leaves ASSETS and
            // GEOFENCES off.
            sync(SERVICE_SCHEDULE or VEHICLE_TRIPS or VIN_RECORDS or ROADSIDE_ASSISTANCE_DATA or SOS_CONTACTS)
        }

        tripSyncStateMachine.reset()
    }

    fun onTripCompleted(vehicleId: String) {
        // Refreshes trips from both loader and web only when the completed trip belongs to the
        // selected vehicle id.
        if (assetDeviceIds.first == vehicleId) {
            sync(VEHICLE_TRIPS)
        }
    }

    fun updateData(block: (ContextualCardsHolder.Data) -> ContextualCardsHolder.Data) {
        // Runs block on the current data and assigns the result through the setter. When data is
        // still null, the block is not run and the update is dropped, so loader results that
        // arrive before applyAsset are lost.
        data = data?.let(block) ?: return
    }

    private fun sync(flags: Int) {
        // Shorthand that reads the database and calls the web for the given flags.
        sync(flags, true, true)
    }

    //region BaseViewModel

    override fun sync(flags: Int, local: Boolean, remote: Boolean) {
        // Each flag is tested with matches. For example, flags 496 gives 496 and 32 = 32, so
        // VEHICLE_TRIPS runs, while 496 and 1 = 0, so ASSETS is skipped.
        super.sync(flags, local, remote)

        // true when the given flag is set in flags
        val matches = { flag: Int -> (flags and flag) != 0 }

        // initLoader, unlike restartLoader, keeps an existing loader with this id, so repeated
        // ASSETS syncs do not reload the map. This branch and GEOFENCES run only when local is
        // set.
        if (matches(ASSETS) && local) {
            loaderManager?.initLoader(
                LOADER_ID_ASSET_DEVICE_MAP,
                Bundle.EMPTY,
                AssetDeviceMapLoaderCallbacks.newInstance(context!!, this)
            )
        }

        if (matches(GEOFENCES) && local) {
            loaderManager?.initLoader(
                LOADER_ID_GEOFENCES, Bundle.EMPTY, GeofencesLoaderCallback(context!!, this)
            )
        }

        // Every branch below needs a selected asset, so nothing here runs until applyAsset has
        // created data.
        if (selectedAsset != null && data != null) {
            if (matches(VIN_RECORDS)) {
                selectedAsset?.also { asset ->
                    if (asset.isVehicle) {
                        // VIN records apply only to vehicles and only when the recall resource is
                        // on. Local restarts the VIN loader keyed by the VIN, and remote fetches
                        // VIN details by vehicle id.
                        if (context?.resources?.getBoolean(R.bool.recall_enabled) == true) {
                            if (local) {
                                context?.let { ctx ->
                                    asset.vehicle?.vehicle?.vin?.also { vin ->
                                        loaderManager?.restartLoader(
                                            LOADER_ID_VIN_RECORDS,
                                            VinRecordLoaderCallback.newArguments(vin),
                                            VinRecordLoaderCallback(ctx, this)
                                        )
                                    }
                                }
                            }
                            if (remote) {
                                fragment?.let { f ->
                                    asset.vehicle?.vehicle?.id?.also { deviceId ->
                                        val mojioClient = context?.app?.get<MojioClient>()
                                        val call = mojioClient?.rest()?.getVehicleVinDetails(deviceId)
                                        call?.also {
                                            // The VIN and trip calls are passed to
                                            // registerApiCall; the service-schedule and SOS calls
                                            // below are not.
                                            registerApiCall(it)
                                            // The wrapper persists the response, and
                                            // onApiGetVinDetailsSuccess then re-runs the local VIN
                                            // branch so the loader delivers the stored record.
                                            call.enqueue(
                                                DataPersistingCallback.wrap(
                                                    context?.app, GetVinDetailsCallback(
                                                        f,
                                                        RC_API_GET_VEHICLE_VIN_DETAILS
                                                    )
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-vehicle assets drop any VIN loader left from a previously selected
                        // vehicle.
                        loaderManager?.destroyLoader(LOADER_ID_VIN_RECORDS)
                    }
                }
            }

            // Enqueued on every sync that includes this flag, whichever of local and remote are
            // set, and only for vehicles that have an id.
            if (matches(SERVICE_SCHEDULE) && data != null) {
                selectedAsset?.let { asset ->
                    if (asset.isVehicle) {
                        fragment?.let { f ->
                            asset.vehicle?.vehicle?.id?.also { deviceId ->
                                val mojioClient = context?.app?.get<MojioClient>()
                                val call = mojioClient?.serviceScheduleApi?.getServiceSchedules(deviceId)
                                call?.also {
                                    call.enqueue(
                                        DataPersistingCallback.wrap(
                                            context?.app, GetServiceScheduleCallback(
                                                f,
                                                RC_API_GET_SERVICE_SCHEDULE
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Trips are fetched only when the last-trip card resource is enabled.
            if (matches(VEHICLE_TRIPS)
                && context?.resources?.getBoolean(R.bool.show_last_trip_context_card) == true
            ) {

                selectedAsset?.also { asset ->
                    if (asset.isVehicle) {
                        // DB
                        if (local) {
                            asset.vehicle?.vehicle?.id?.also { vehicleId ->
                                loaderManager?.restartLoader(
                                    LOADER_ID_TRIPS,
                                    TripsLoaderCallback.newArguments(vehicleId),
                                    TripsLoaderCallback.newInstance(context!!, this)
                                )
                            }
                        }
                        // Web
                        if (remote) {
                            // Descending EndTimestamp puts the most recent trip first in the v2
                            // response, which matters when onApiGetTripsSuccess inspects
                            // firstOrNull. The v3 request takes no query.
                            val query = Query().orderBy(Order.descending("EndTimestamp"))
                            val call = fragment?.let { f ->
                                f.context?.let { ctx ->
                                    val v3Api =
                                        ctx.resources.getBoolean(R.bool.vehicle_trips_v3_api)
                                    // The vehicle_trips_v3_api resource chooses between the v2
                                    // REST call with the query and the v3 call by vehicle id
                                    // alone.
                                    if (!v3Api) {
                                        val mojioClient = ctx.app.get<MojioClient>()
                                        mojioClient.rest().getVehicleTrips(
                                            asset.vehicle?.vehicle?.id,
                                            query
                                        )
                                    } else {
                                        val mojioClient = ctx.app.get<MojioClient>()
                                        mojioClient.restV3?.getVehicleTrips(
                                            asset.vehicle?.vehicle?.id
                                        )
                                    }
                                }
                            }
                            // call is null when the fragment or its context is gone, or when
                            // restV3 is absent, and then nothing is sent.
                            if (call != null) {
                                registerApiCall(call)
                                // The wrapper persists the trips with a delete scoped by a
                                // vehicleId selection on Trip, and GetTripsCallback reports to the
                                // fragment with request code 3.
                                call.enqueue(
                                    DataPersistingCallback.wrap(
                                        context?.app,
                                        GetTripsCallback(fragment!!, RC_API_GET_VEHICLE_TRIPS, false)
                                    ).withDelete(
                                        Selection.equals(
                                            "vehicleId",
                                            asset.vehicle?.vehicle?.id
                                        ), Trip::class.java
                                    )
                                )
                            }
                        }
                    } else {
                        // Non-vehicles stop the trips loader so a former vehicle's trips are no
                        // longer delivered.
                        loaderManager?.destroyLoader(LOADER_ID_TRIPS)
                    }
                }
            }

            // Roadside data needs only a VIN, with no isVehicle check, and is read only through a
            // loader, so the remote switch has no effect here.
            if (matches(ROADSIDE_ASSISTANCE_DATA)) {
                selectedAsset?.apply {
                    vehicle?.vehicle?.vin?.also { vin ->
                        context?.also {
                            loaderManager?.restartLoader(
                                LOADER_ID_SERVICE_REQUEST,
                                AllstateCardLoaderCallbacks.newArguments(vin),
                                AllstateCardLoaderCallbacks.newInstance(it, this@OverviewModel)
                            )
                        }
                    }
                }
            }

            // SOS contacts need a vehicle, the sos_enabled resource and the SHOW_SOS_CARD
            // preference, which is read with a default of true.
            if (matches(SOS_CONTACTS)) {
                selectedAsset?.let { asset ->
                    if (asset.isVehicle) {
                        context?.let { ctx ->
                            if (ctx.resources?.getBoolean(R.bool.sos_enabled) == true && Preference.SHOW_SOS_CARD.getBooleanValue(
                                    ctx,
                                    true
                                )
                            ) {
                                // DB
                                if (local) {
                                    // The loader gets null arguments, so the contact list is not
                                    // tied to the selected asset id.
                                    loaderManager?.restartLoader(
                                        LOADER_ID_SOS_CONTACTS,
                                        null,
                                        SosContactsLoaderCallbacks.newInstance(ctx, this@OverviewModel)
                                    )
                                }

                                // Web
                                if (remote) {
                                    val mojioClient = ctx.app.get<MojioClient>()
                                    val call = mojioClient.sosApi?.getSosContacts()
                                    call?.also {
                                        // This callback gets only the app, not this model, so
                                        // fetched contacts reach the cards only through the SOS
                                        // loader and onSosContactsLoaded.
                                        call.enqueue(
                                            SosContactsDataPersistingCallback(
                                                ctx.app
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-vehicles stop the SOS loader.
                        loaderManager?.destroyLoader(LOADER_ID_SOS_CONTACTS)
                    }
                }
            }
        }
    }

    // Rebuilds data for the selected asset id. If data exists, it copies it with the new asset and
    // device pair, replaces devices only when refreshDevices is set and nulls trips when
    // refreshTrips is set. Otherwise it creates fresh data holding just the asset, device and
    // devices. If the map lacks that asset, data stays as it was.
    override fun applyAsset(
        refreshDevices: Boolean,
        refreshTrips: Boolean
    ) {
        assetDeviceMap?.let { map ->
            map.getAsset(assetDeviceIds.first)?.let { asset ->
                data = data?.run {
                    copy(
                        currentAsset = Pair(
                            asset, assetDeviceMap?.getDeviceWithAssetId(assetDeviceIds.first)
                        ),
                        devices = if (refreshDevices) assetDeviceMap?.devices else devices,
                        trips = if (refreshTrips) null else this.trips
                    )
                } ?: ContextualCardsHolder.Data(
                    currentAsset = Pair(asset, assetDeviceMap?.getDeviceWithAssetId(assetDeviceIds.first)),
                    devices = assetDeviceMap?.devices
                )
            }
        }
    }
    //endregion

    //region Model SyncState Listeners

    private fun onTripsLoaded() {
        // Trips reach the cards only once the state machine reports data available at least
        // locally. Otherwise data.trips keeps its value, for example null after an asset change.
        if (tripSyncStateMachine.isDataAvailableAtLeastLocally()) {
            updateData { it.copy(trips = tripSyncStateMachine.data) }
        }
    }

    //endregion

    //region Loader Callback Listeners

    override fun onAllstateLoaded(activeRequest: RoadsideCardData?) {
        // The active roadside request from the loader, or null.
        updateData { it.copy(roadsideCardData = activeRequest) }
    }

    // This also runs on later deliveries of the map. The first delivery loads geofences and calls
    // onAssetChanged to build data and start the per-asset syncs, while every delivery rechecks
    // the fuel level.
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        super.onAssetDeviceMapLoaded(assetDeviceMap, isFirstLoad)
        if (isFirstLoad) {
            sync(GEOFENCES)
            onAssetChanged(assetDeviceIds.first, assetDeviceIds.second)
        }

        // low fuel: look up nearby gas stations
        val vehicle = selectedAsset?.vehicle?.vehicle
        // A MEDIUM or HIGH fuel risk with a non-empty UserTicket starts a gas-station lookup. Any
        // other severity, or missing fuel data, does nothing.
        vehicle?.fuelLevel?.apply {
            if (riskSeverity == RiskSeverity.MEDIUM
                || riskSeverity == RiskSeverity.HIGH
            ) {
                if (!UserTicket.value.isNullOrEmpty()) {
                    getOpisGasStations()
                }
            }
        }
    }

    override fun onGeofenceListLoaded(geofenceList: List<Geofence>?) {
        // As with every updateData call, a delivery before data exists is dropped.
        updateData { it.copy(geofences = geofenceList) }
    }

    override fun onVinRecordLoaded(vinRecord: VinRecord?) {
        // VIN records bypass data and go straight to the fragment.
        fragment?.onVinRecordUpdated(vinRecord)
    }

    override fun onTripsLoaded(trips: List<Trip>) {
        // Keeps the database trips as the state machine's data and reports the local load with a
        // flag that is false for an empty list.
        tripSyncStateMachine.data = trips
        tripSyncStateMachine.loadedFromDatabase(trips.isNotEmpty())

        onTripsLoaded()
    }

    override fun onSosContactsLoaded(sosContacts: List<SosContact>) {
        updateData { it.copy(sosContacts = sosContacts) }
    }

    //endregion

    //region Web Callback Listeners

    override fun onApiGetTripsSuccess(trips: List<Trip>?) {
        // The server list itself is not stored; only whether it is non-empty is reported. Trips
        // shown on the cards still come from the database loader.
        tripSyncStateMachine.loadedFromServer(trips != null && trips.isNotEmpty())
        onTripsLoaded()
        // When the newest trip lacks a driver score or an average score, the fragment is added,
        // and the v3 API and driver scoring are on, that one trip is fetched again by id and
        // persisted through the wrapper around an EmptyCallback.
        trips?.firstOrNull()?.let { trip ->
            fragment?.takeIf { it.isAdded }?.let { f ->
                f.context?.let { ctx ->
                    if (ctx.resources.getBoolean(R.bool.vehicle_trips_v3_api) && supportDriverScoring(
                            ctx
                        ) && (trip.driverScore == null ||
                                trip.averageDriverScore == null)
                    ) {
                        val app = ctx.app
                        val mojioClient = app.get<MojioClient>()
                        val call = mojioClient.restV3?.getVehicleTrip(trip.id)
                        call?.also {
                            registerApiCall(call)
                            call.enqueue(
                                DataPersistingCallback.wrap(
                                    ctx.app,
                                    EmptyCallback(ctx, f.TAG, "GetVehicleTrip")
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onApiGetTripsError(
        call: Call<ListResponse<Trip>>?, response:
        Response<ListResponse<Trip>>?
    ) {
        // A failed trip request counts as a server load without data, so any trips already
        // available locally are still applied.
        tripSyncStateMachine.loadedFromServer(false)
        onTripsLoaded()
    }

    override fun onOpisGasStationsSuccess(gasStations: List<GasStation>) {
        // Stores the stations found by the low-fuel lookup.
        updateData { it.copy(gasStations = gasStations) }
    }
    //endregion

    private fun getOpisGasStations() {
        // Looks up unleaded stations near the vehicle's reported location, with distances from the
        // user. The ticket is checked again because the retry path calls this after a delay. Both
        // vehicle coordinates pass through toFloat, which keeps about seven significant digits, so
        // a latitude near 49 given with eight decimals is sent with only about five.
        fragment?.let { f ->
            if (!UserTicket.value.isNullOrEmpty()) {
                // Without a known user location, a blank Location is used, whose latitude and
                // longitude are 0.0, so distances are measured from that point.
                val currLoc = context?.app?.get<GoogleApiClientHelper>()?.lastUserLocation
                    ?: Location("")

                selectedAsset?.vehicle?.vehicle?.apply {
                    val loc = location
                    // No vehicle location means no request is sent.
                    loc?.let { location ->
                        val deviceApi = context?.app?.get<MojioClient>()?.opisApi
                        val call = deviceApi?.getByLatLongSortByProductWithDistance(
                            latitude = location.lat.toFloat().toString(),
                            longitude = location.lng.toFloat().toString(),
                            productType = GasStationsFilter.Unleaded.name,
                            currentLat = currLoc.latitude.toString(), currentLong = currLoc.longitude.toString()
                        )
                        call?.enqueue(
                            OpisGasStationsCallback(
                                f, REQUEST_CODE_API_OPIS_GAS_STATIONS_FOR_LOW_FUEL
                            )
                        )
                    }
                }
            }
        }
    }

    // Only the first failure schedules a retry, after 3 s. Later failures, including a failed
    // retry, are ignored.
    override fun onOpisGasStationsError(
        call: Call<String>?, response: Response<String>?
    ) {
        // retry once, after a short delay
        if (!opisRetry) {
            opisRetry = true
            opisRetryHandler.postDelayed(
                { getOpisGasStations() },
                OPIS_RETRY_DELAY
            )
        }
    }

    override fun onApiGetVinDetailsSuccess(vinDetails: VinDetails?) {
        // The persisted VIN details are read back by re-running only the VIN branch with local
        // set; remote takes the default from the base signature.
        sync(VIN_RECORDS, local = true)
    }

    override fun onApiGetServiceScheduleSuccess(serviceSchedule: ServiceSchedule?) {
        // The service schedule fills data whenever this listener is called.
        updateData { it.copy(serviceSchedule = serviceSchedule) }
    }

    // Service-schedule errors leave the card data unchanged.
    override fun onApiGetServiceScheduleError(
        call: Call<ServiceSchedule>?,
        response: Response<ServiceSchedule>?
    ) {
    }

    // VIN-details errors leave the card data and the VIN record as they were.
    override fun onApiGetVinDetailsError(
        call: Call<VinDetails>?,
        response: Response<VinDetails>?
    ) {
    }

    // Implemented by the fragment. onContextualCardDataUpdated receives each non-null data
    // assignment, and onVinRecordUpdated receives each VIN record loader delivery, including null.
    interface OverviewListener {
        fun onContextualCardDataUpdated(data: ContextualCardsHolder.Data)
        fun onVinRecordUpdated(vinData: VinRecord?)
    }
}
