/*
 * RoadsideModel drives a fragment's roadside assistance state: each sync carrying the
 * ROADSIDE_ASSISTANCE_DATA flag starts a terms-of-service loader, restarts the active-request
 * loader for the selected vehicle's VIN, and fetches the terms-acceptance storage value and the
 * list of active services from the API. Results come back through the listener methods this class
 * implements. onAllstateLoaded hands the active request to the contract, then starts or retargets
 * a single AllstateRequestPoller and handles the delay and expiry dialog timers. selectedAsset,
 * the poller and roadsideSyncState are shared across these callbacks. Pausing destroys the
 * service-request loader and stops polling, and resuming syncs again.
 */
package io.moj.mobile.android.motion.ui.features.common.roadside

import android.content.Context
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent

import io.moj.java.sdk.Resource
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.AllstateGetActiveRequestListDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.TermsOfServiceStatusLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.supportsRoadsideAssistance
import io.moj.mobile.android.motion.service.allstate.AllstateRequestPoller
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.common.BaseViewModel
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.AllStateUtils
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachine
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.android.motion.util.extension.app
import io.moj.mobile.module.utility.android.extension.getTAG

import org.koin.android.ext.android.getKoin

/**
 * Serves as the listener for the storage, active-request, loader, terms-of-service and cancel
 * callbacks, so every asynchronous result lands back in this model.
 */
class RoadsideModel(f: BaseFragment,
                    assetDeviceIds: Pair<String, String?>, private val modelContract: RoadsideModelContract) :
    BaseViewModel<BaseFragment>(f, assetDeviceIds),
    GetStringStorageCallback.Listener,
    GetActiveRequestsRequestCallback.CallbackListener,
    AllstateLoaderCallbacks.Listener,
    TermsOfServiceStatusLoaderCallbacks.Listener,
    AllstateCancelRequestCallback.Listener {

    /**
     * Receives the outcomes the host screen must react to. Cancel, delay and expiry are raised
     * only from the callbacks below, never directly by sync.
     */
    interface RoadsideModelContract {
        fun onRequestCancelled(requestId: String)
        fun onExperiencingDelay()
        fun onAllstateLoaded(activeRequest: RoadsideHomeData?)
        fun onStorageSettingLoaded(hasData: Boolean)
        fun onRequestExpired()
    }

    companion object {
        private val TAG = RoadsideModel::class.java.simpleName
        private const val LOADER_ID_SERVICE_REQUEST = 7
        private const val LOADER_ID_ROADSIDE_SETTING = 9
        /**
         * A single bit (1 shl 6 = 64) in the flags mask passed to sync, so it can be combined with
         * other data flags.
         */
        private const val ROADSIDE_ASSISTANCE_DATA = 1 shl 6

        //Polling period for ALLSTATE send service request api
        private const val ALLSTATE_REQUEST_POLLING_PERIOD_SEC: Long = 10
    }

    /**
     * Holds at most one poller. Null means no request is being polled, and
     * launchPollingOrUpdateAllstateRequestById creates it on demand.
     */
    private var allstateServicePolling: AllstateRequestPoller? = null
    /**
     * Receives the local terms result through onTosResult and the server result through
     * onApiStorageSuccess.
     */
    private var roadsideSyncState: DataSyncStateMachine? = DataSyncStateMachine()
    var selectedAsset: Asset? = null

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        super.onAssetDeviceMapLoaded(assetDeviceMap, isFirstLoad)

        with(context) {
            if (this != null) {
                if (isFirstLoad) {
                    // On first load the selected asset comes from the saved preference. Later
                    // loads re-resolve the already selected id against the new map, so
                    // selectedAsset points at the fresh object rather than a stale one.
                    selectedAsset = assetDeviceMap?.getAsset(Preference.SELECTED_ASSET.getValue(this))
                } else {
                    selectedAsset?.id?.let { selectedAsset = assetDeviceMap?.getAsset(it) }
                }
            }
        }
        // Runs after selectedAsset is updated, because sync reads its VIN to start the request
        // loader.
        sync(ROADSIDE_ASSISTANCE_DATA)
    }

    override fun sync(flags: Int, local: Boolean, remote: Boolean) {
        super.sync(flags, local, remote)
        // true when the given data flag is part of this sync request
        val isRequested = { flag: Int -> (flags and flag) == flag }
        // For example, flags 64 or 65 pass the mask test, while flags 1 does not, and then nothing
        // below runs.
        if (isRequested(ROADSIDE_ASSISTANCE_DATA)) {
            // initLoader reuses an existing loader with this id, so the terms status is only
            // loaded once per loader lifetime.
            loaderManager?.initLoader(
                LOADER_ID_ROADSIDE_SETTING,
                Bundle.EMPTY,
                TermsOfServiceStatusLoaderCallbacks.newInstance(
                    context!!,
                    this@RoadsideModel,
                    context!!.getString(R.string.roadside_terms_acceptance_key)
                )
            )

            // restartLoader discards any previous request loader, so a changed VIN always gets
            // fresh arguments. Without a selected asset or VIN, no request is loaded.
            selectedAsset?.let { asset ->
                asset.vehicle?.vehicle?.vin?.let {
                    loaderManager?.restartLoader(
                        LOADER_ID_SERVICE_REQUEST, AllstateLoaderCallbacks.newArguments(it),
                        AllstateLoaderCallbacks.newInstance(
                            context!!,
                            this@RoadsideModel
                        )
                    )
                }
            }

            context?.let { context ->
                Preference.PRIMARY_USER.getValue(context)?.let { userId ->
                    val storageKey = context.getString(R.string.roadside_terms_acceptance_key)
                    // The call is registered before it is enqueued, and its result reaches
                    // onApiStorageSuccess or onApiStorageError through GetStringStorageCallback.
                    context.app.getKoin().get<MojioClient>().storage()
                        .getStorageValue(Resource.USER.path, userId, storageKey)
                        .also { registerApiCall(it) }
                        .enqueue(
                            StorageUpdateDataPersistingCallback(
                                context.app,
                                storageKey,
                                GetStringStorageCallback(
                                    context,
                                    this@RoadsideModel,
                                    storageKey,
                                    fragment?.getTAG()
                                )
                            )
                        )
                } ?: let {
                    // Without a primary user id the storage lookup is skipped, so
                    // roadsideSyncState gets no server result on this sync.
                    Log.w(
                        getTAG(),
                        "Cannot load '" + Resource.USER.path + "' from the Storage! userId is null"
                    )
                }

                // If the client has no allstateApi or the call is null, the active-request list is
                // not refreshed.
                context.app.getKoin().get<MojioClient>().allstateApi?.getActiveServices()?.let {
                    registerApiCall(it)
                    it.enqueue(
                        AllstateGetActiveRequestListDataPersistingCallback(
                            context.app, GetActiveRequestsRequestCallback(
                                this@RoadsideModel,
                                context,
                                fragment?.getTAG()
                            )
                        )
                            .withDelete(AllstateActiveRequestResponse::class.java)
                    )
                }

            }
        }
    }

    /**
     * The first call needs a non-null id and context, otherwise the !! throws. Later calls keep
     * the same poller and only swap its id when it differs, polling every 10 seconds.
     */
    fun launchPollingOrUpdateAllstateRequestById(currentAllstateRequestId: String?) {
        if (allstateServicePolling == null) {
            allstateServicePolling =
                AllstateRequestPoller(
                    currentAllstateRequestId!!,
                    ALLSTATE_REQUEST_POLLING_PERIOD_SEC,
                    context!!
                )
        } else {
            if (currentAllstateRequestId != allstateServicePolling!!.allstateRequestId) {
                allstateServicePolling!!.updateServiceRequestId(currentAllstateRequestId!!)
            }
        }
    }

    /**
     * Clearing the field after cancel makes the next launch build a new poller instead of reusing
     * a cancelled one.
     */
    fun stopAllstateRequestPolling() {
        allstateServicePolling?.run {
            cancel()
            allstateServicePolling = null
        }
    }

    /**
     * Does nothing without an active poller or context. When both exist, the selected vehicle id
     * must be non-null or the !! throws. Passing forever = true uses the never-show variant
     * instead of rescheduling.
     */
    fun postponeDialog(forever: Boolean = false) {
        allstateServicePolling?.let { polling ->
            context?.let { context ->
                if (forever) {
                    AllStateUtils.setTimeToNeverShowDialog(
                        context, polling.allstateRequestId,
                        selectedAsset?.vehicle?.vehicle?.id!!
                    )
                } else {
                    AllStateUtils.setTimeToShowDialog(
                        context, polling.allstateRequestId,
                        selectedAsset?.vehicle?.vehicle?.id!!
                    )
                }
            }
        }
    }

    override fun onAssetChanged(assetId: String, deviceId: String?) {
        super.onAssetChanged(assetId, deviceId)
        // The second argument sets local to true for this sync after an asset switch.
        sync(ROADSIDE_ASSISTANCE_DATA, true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        sync(ROADSIDE_ASSISTANCE_DATA)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Only the service-request loader is destroyed. The roadside-setting loader survives a
        // pause and is reused by initLoader on resume.
        loaderManager?.run { destroyLoader(LOADER_ID_SERVICE_REQUEST) }
        stopAllstateRequestPolling()
    }

    private fun cancelRequest(requestId: String) {
        with(context) {
            // The request loader is destroyed only when a context exists, roadside assistance is
            // supported and an asset is selected. The cancel call is still sent even if those
            // checks fail.
            if (this != null && supportsRoadsideAssistance() && selectedAsset != null) {
                loaderManager?.destroyLoader(LOADER_ID_SERVICE_REQUEST)
            }

            this?.app?.getKoin()?.get<MojioClient>()?.allstateApi?.let {
                it.cancelRequest(requestId)
                    ?.enqueue(
                        AllstateCancelRequestCallback(
                            context,
                            requestId,
                            this@RoadsideModel,
                            fragment?.getTAG()
                        )
                    )
            }
        }
    }

    fun cancelCurrentRequest() {
        // Cancels the request the poller is tracking. With no poller nothing is sent.
        allstateServicePolling?.allstateRequestId?.let { cancelRequest(it) }
    }

    override fun applyAsset(refreshDevices: Boolean, refreshTrips: Boolean) {
    }

    override fun onRequestCancelled(requestId: String) {
        // Re-syncs first so the loaders pick up the new state before the contract is told about
        // the cancellation.
        sync(ROADSIDE_ASSISTANCE_DATA)
        modelContract.onRequestCancelled(requestId)
    }

    override fun onRequestCancelingError() {
        fragment?.dialogHelper?.dismissProgress()
        fragment?.dialogHelper?.showNetworkError(true)
    }

    override fun onTosResult(storageKey: String, accepted: Boolean?) {
        // A null result from the loader is ignored, so neither the state machine nor the contract
        // hears about it.
        accepted?.let {
            roadsideSyncState?.loadedFromDatabase(it)
            modelContract.onStorageSettingLoaded(it)
        }
    }

    override fun onAllstateLoaded(activeRequest: RoadsideHomeData?) {
        modelContract.onAllstateLoaded(activeRequest)
        // The contract is notified even for a null request. After that, a present request starts
        // or retargets polling before its status is examined.
        activeRequest?.apply {
            launchPollingOrUpdateAllstateRequestById(id)

            when (status) {
                AllstateRequestStatus.CANCELLED, AllstateRequestStatus.COMPLETED -> {
                    stopAllstateRequestPolling()
                    context?.let { context ->
                        this@apply.id?.let { requestId ->
                            selectedAsset?.vehicle?.vehicle?.id?.let { id ->
                                // the request is finished, so its dialog timer is no longer needed
                                AllStateUtils.clearTimeToShowDialog(context, requestId, id)
                            }
                        }
                    }
                }
                // Only a NEW_JOB request drives the delay and expiry dialog timers.
                AllstateRequestStatus.NEW_JOB -> {
                    selectedAsset?.vehicle?.vehicle?.id?.run {
                        handleTimeToShowDialog(context!!, this@apply, this)
                    }
                }
                else              -> {
                }
            }
        } ?: run {
            // No active request means there is nothing to poll.
            stopAllstateRequestPolling()
        }
    }

    private fun handleTimeToShowDialog(
        context: Context,
        response: RoadsideHomeData,
        vehicleMojioId: String
    ) {
        // so we want to do 3 things here.
        // 1. If there is not a timeToShowDialog value set, set it to now!
        // 2. If the time has elapsed, we need to show the experiencing delays dialog
        // 3. If the time has elapsed + a total of 24 hours, show request expired dialog
        AllStateUtils.getTimeToShowDialog(context, response.id!!, vehicleMojioId).run {
            // For example, a request made at time T with its stored time already passed shows the
            // delay dialog at T + 2 hours and the expired dialog at T + 25 hours. While the
            // current time is not past the stored value, nothing happens.
            when {
                this == 0L -> {
                    context.let {
                        AllStateUtils.setTimeToShowDialog(
                            it, response.id!!, vehicleMojioId
                        )
                    }
                }
                this != 0L
                    && LocalTimeUtils.getCurrentLocalTime(context) > this -> {
                    // we need to check if we have passed the response date + 24 hours...only then do we need to show the request expired
                    // otherwise show the delay dialog
                    if (LocalTimeUtils.getCurrentLocalTime(context) >
                        TimeUtils.convertTimestampToMillis(response.requestDate)!! + 86_400_000L
                    ) {
                        modelContract.onRequestExpired()
                    } else {
                        modelContract.onExperiencingDelay()
                    }
                }
            }
        }
    }

    override fun onApiActiveRequestSuccess(response: List<AllstateActiveRequestResponse>?) {
        context?.let { context ->
            response?.let { activeRequestResponse ->
                AllStateUtils.purgeAllstateTimeout(context,
                    activeRequestResponse.map {
                        // Every returned request must have an id, or the !! throws. The ids are
                        // passed so that timeouts for requests not in this list can be purged.
                        it.id!!
                    })
            }
        }
    }

    override fun onApiStorageSuccess(storageKey: String, value: String?) {
        // Any non-empty stored value counts as loaded, while null or an empty string gives false.
        // For example, a value "true" gives true. The state machine must not have been nulled,
        // since !! throws otherwise.
        roadsideSyncState!!.loadedFromServer((value?.length ?: 0) > 0)
    }

    override fun onApiStorageError(storageKey: String) {
    }

    override fun onApiActiveRequestError() {
    }
}
