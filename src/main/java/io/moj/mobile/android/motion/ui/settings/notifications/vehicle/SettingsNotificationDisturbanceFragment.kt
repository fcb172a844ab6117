/*
 * Lets the user pick a vehicle's disturbance sensitivity threshold, sends it to the device
 * configuration through MojioClient's REST API, and then checks what the server reports back. The
 * stored threshold reaches the screen through a loader, whose onLoadFinished passes it to
 * SettingsNotificationDisturbancePresenter. A selection runs syncData in this order: PRE_UPDATE
 * fetches the vehicle and requires DRIVING, UPDATE sends the configuration, and then either
 * polling or GET_DEVICE_CONFIGS_FINAL follows. The nested callbacks hold the fragment weakly and
 * call its private success, failure and error handlers, which restart the loader to reload the
 * stored value. Pending poll runnables share pollHandler and are cleared in onDestroy.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.java.sdk.model.response.TransactionResponse
import io.moj.java.sdk.model.values.DeviceConfiguration
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.GetVehicleCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.callback.VehicleConfigurationDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.EntityLoader
import io.moj.mobile.android.motion.data.model.DeviceConfigurationLocal
import io.moj.mobile.android.motion.data.model.ModelStateError
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.module.utility.android.extension.getTAG
import io.moj.mobile.module.utility.android.io.network.UnexpectedServerErrorException
import java.io.IOException
import java.lang.ref.WeakReference
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

/**
 * Receives callbacks from three sources: the vehicle fetch (GetVehicleCallback.Listener), the
 * presenter's sensitivity selection, and the retry dialog's buttons
 * (DialogInterface.OnClickListener).
 */
class SettingsNotificationDisturbanceFragment: SettingsVehicleNotificationFragment(),
    GetVehicleCallback.Listener,
    SettingsNotificationDisturbancePresenter.OnDisturbanceSettingsChangedListener,
    DialogInterface.OnClickListener {

    companion object {
        private const val ARG_MOJIO_ID = "ARG_MOJIO_ID"
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_SETTING = "ARG_SETTING"

        private val TAG = SettingsNotificationDisturbanceFragment::class.java.simpleName

        private const val LOADER_ID_DEVICE_CONFIGURATION = 3

        private const val REQUEST_CODE_SET_DISTURBANCE_SENSITIVITY = 3
        private const val REQUEST_CODE_API_GET_DEVICE_CONFIGS = 5
        private const val REQUEST_CODE_API_PRE_UPDATE_DEVICE_CONFIGS = 6
        private const val REQUEST_CODE_API_UPDATE_DEVICE_CONFIGS = 7
        private const val REQUEST_CODE_API_GET_DEVICE_CONFIGS_FINAL = 8

        /**
         * Polling sets its deadline 45 s after the update response and waits 5 s between requests.
         * If every request returned instantly, that allows at most about ten configuration fetches
         * (at 0, 5, …, 45 s) before the deadline check fails.
         */
        private const val POLL_DURATION_MS = 45_000
        private const val POLL_INTERVAL_MS = 5_000

        /**
         * Assigned to the configuration's timeToLive just before the UPDATE request is sent.
         */
        private const val UPDATE_TTL_MS = 30_000L

        /**
         * mojioId may be null; without it the fragment never loads or fetches a configuration, and
         * any selection shows a failure dialog instead.
         */
        fun newArguments(vehicleId: String, mojioId: String?, setting: SettingsVehicleNotification): Bundle {
            return Bundle().apply {
                putString(ARG_VEHICLE_ID, vehicleId)
                putString(ARG_MOJIO_ID, mojioId)
                putSerializable(ARG_SETTING, setting)
            }
        }

        fun newInstance(vehicleId: String, mojioId: String?, setting: SettingsVehicleNotification): SettingsNotificationDisturbanceFragment {
            val f = SettingsNotificationDisturbanceFragment()
            f.arguments = newArguments(vehicleId, mojioId, setting)
            return f
        }
    }

    /**
     * Created in onCreate and used only to post delayed poll runnables, so every pending poll can
     * be dropped at once in onDestroy.
     */
    private var pollHandler: Handler? = null

    /**
     * Last threshold delivered by the loader, or null if nothing is stored. Failure paths restore
     * the presenter to this value, or to DEFAULT_SENSITIVITY when it is null.
     */
    private var deviceConfiguration: DeviceConfiguration.DisturbanceThreshold? = null

    private var mojioId: String? = null
    private var thresholdPresenter: SettingsNotificationDisturbancePresenter? = null

    /**
     * The user's most recent choice, kept so the retry button can resend the same value through
     * PRE_UPDATE.
     */
    private var lastSensitivityValue: DeviceConfiguration.DisturbanceThreshold? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pollHandler = Handler()
        mojioId = arguments!!.getString(ARG_MOJIO_ID)
    }

    /**
     * Clearing every pending message here stops scheduled polls from running against a destroyed
     * fragment.
     */
    override fun onDestroy() {
        pollHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * The threshold item is inflated into the custom-notification container, and that container is
     * made visible first. The presenter is built from the whole view and also assigned to the
     * superclass presenter, so selections arrive at onDisturbanceSensitivitySelected.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_settings_notification_disturbance, container, false)
        val pNotificationCustomization = v.findViewById<FrameLayout>(R.id.container_settings_custom_notification)
        pNotificationCustomization.visibility = View.VISIBLE
        layoutInflater.inflate(R.layout.item_settings_notifications_disturbance_threshold, pNotificationCustomization)
        thresholdPresenter = SettingsNotificationDisturbancePresenter(v, setting)
        super.presenter = thresholdPresenter!!
        thresholdPresenter!!.setOnDisturbanceSettingsChangedListener(this)
        setSubtitle(getString(setting.titleResId))
        return v
    }

    /**
     * The loader shows the stored threshold, while the GET request fetches the server's copy. The
     * GET passes null as its inner callback, so this fragment receives no direct notice of its
     * result.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (mojioId != null) {
            loaderManager.initLoader(LOADER_ID_DEVICE_CONFIGURATION, Bundle.EMPTY, configurationLoaderCallbacks)

            syncData(REQUEST_CODE_API_GET_DEVICE_CONFIGS)
        }
    }

    /**
     * Only the positive (retry) button acts: it reruns PRE_UPDATE with lastSensitivityValue.
     * Cancel simply closes the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            syncData(REQUEST_CODE_API_PRE_UPDATE_DEVICE_CONFIGS)
        }
    }

    /**
     * Request codes this fragment does not handle fall through to the superclass implementation.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_GET_DEVICE_CONFIGS -> {
                getApp()?.let { app ->
                    mojioId?.let { mid ->
                        getKoin()
                            .get<MojioClient>()
                            .rest()?.getDeviceConfiguration(mid)
                            ?.enqueue(VehicleConfigurationDataPersistingCallback(app, mid, null))
                    }
                }
            }

            // Does nothing when no sensitivity has been chosen yet. Otherwise it records the
            // configuration for UPDATE and shows progress, and the vehicle fetch then decides
            // whether UPDATE runs.
            REQUEST_CODE_API_PRE_UPDATE_DEVICE_CONFIGS -> {
                this.lastSensitivityValue?.let { threshold ->
                    deviceConfigurationToBeSaved = DeviceConfiguration().apply {
                        this.disturbanceThreshold = threshold
                    }

                    dialogHelper!!.showProgress(R.string.settings_notifications_progress_dialog_message)

                    if (getApp() != null) {
                        getKoin()
                            .get<MojioClient>()
                            .rest()?.getVehicle(vehicleId)
                            ?.enqueue(GetVehicleCallback(this, requestCode, true))
                    }
                }
            }

            // Requires deviceConfigurationToBeSaved to have been set by PRE_UPDATE. This branch is
            // reached only from onApiGetVehicleSuccess, after that step has run.
            REQUEST_CODE_API_UPDATE_DEVICE_CONFIGS -> {
                deviceConfigurationToBeSaved!!.timeToLive = UPDATE_TTL_MS
                if (getApp() != null) {
                    mojioId?.let { mid ->
                        getKoin().get<MojioClient>()
                            .rest()?.updateDeviceConfiguration(mid, deviceConfigurationToBeSaved!!)
                            ?.let { call ->
                                call.enqueue(
                                    UpdateDisturbanceThresholdCallback(this@SettingsNotificationDisturbanceFragment, mid, deviceConfigurationToBeSaved!!)
                                )
                            }
                    }
                }
            }

            // Confirms the final value after an update that returned no transaction id.
            // deviceConfigurationToBeSaved is passed as the value that was requested.
            REQUEST_CODE_API_GET_DEVICE_CONFIGS_FINAL -> {
                getApp()?.let { app ->
                    mojioId?.let { mid ->
                        getKoin()
                            .get<MojioClient>()
                            .rest()?.getDeviceConfiguration(mid)?.let { call ->
                            call.enqueue(
                                VehicleConfigurationDataPersistingCallback(app, mid,
                                    GetDisturbanceThresholdCallback(this, true, deviceConfigurationToBeSaved)
                                )
                            )
                        }
                    }
                }
            }

            else -> super.syncData(requestCode)
        }
    }

    /**
     * The update goes ahead only when the vehicle's state is DRIVING. A null vehicle or any other
     * state leads to the failure dialog, and the shown threshold is restored.
     */
    override fun onApiGetVehicleSuccess(vehicle: Vehicle?) {
        if (vehicle != null && VehicleState.fromVehicle(context!!, vehicle) == VehicleState.DRIVING) {
            updateDisturbanceThreshold()
        } else {
            onDisturbanceThresholdUpdateFailure()
        }
    }

    override fun onApiGetVehicleError(call: Call<Vehicle?>?, response: Response<Vehicle?>?) {
        onDisturbanceThresholdUpdateFailure()
    }

    /**
     * Without a mojioId there is no device to configure. In that case the dialog's OK button
     * clears the presenter's selection by setting it to null.
     */
    override fun onDisturbanceSensitivitySelected(sensitivity: DeviceConfiguration.DisturbanceThreshold) {
        if (mojioId != null) {
            this.lastSensitivityValue = sensitivity
            syncData(REQUEST_CODE_API_PRE_UPDATE_DEVICE_CONFIGS)
        } else {
            context?.let {
                AlertDialogFragment.Builder(it)
                    .title(R.string.settings_wifi_failure_dialog_title)
                    .message(R.string.settings_wifi_failure_dialog_message)
                    .positiveButton(R.string.ok)
                    .build().also { dialog ->
                        dialog.setOnClickListener(object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                thresholdPresenter!!.setSensitivityThreshold(null)
                            }
                        })

                        dialogHelper!!.show(dialog)
                    }
            }
        }
    }

    /**
     * Destroying the loader stops onLoadFinished from overwriting the user's pending choice with
     * the stored value while the update is in flight. Each outcome handler restarts the loader
     * afterwards.
     */
    private fun updateDisturbanceThreshold() {
        loaderManager.destroyLoader(LOADER_ID_DEVICE_CONFIGURATION)

        syncData(REQUEST_CODE_API_UPDATE_DEVICE_CONFIGS)
    }

    /**
     * Restores the stored threshold, or the default, in the presenter and offers Retry and Cancel.
     * Retry goes back through onClick to PRE_UPDATE.
     */
    private fun onDisturbanceThresholdUpdateFailure() {
        restartLoader()

        dialogHelper!!.dismissProgress()
        thresholdPresenter!!.setSensitivityThreshold(deviceConfiguration ?: SettingsNotificationDisturbancePresenter.DEFAULT_SENSITIVITY)
        context?.let {
            AlertDialogFragment.Builder(it)
                .title(R.string.settings_wifi_failure_dialog_title)
                .message(R.string.settings_wifi_failure_dialog_message)
                .positiveButton(R.string.retry)
                .negativeButton(R.string.cancel)
                .build().also { dialog ->
                    dialog.setOnClickListener(this)
                    dialogHelper!!.show(dialog)
                }
        }
    }

    /**
     * Reached when the update response carries no transaction id; a single fetch then decides
     * success or failure.
     */
    private fun onDisturbanceThresholdUpdated() {
        restartLoader()

        syncData(REQUEST_CODE_API_GET_DEVICE_CONFIGS_FINAL)
    }

    /**
     * Reloads the stored threshold and closes the progress dialog; no message is shown.
     */
    private fun onDisturbanceThresholdUpdateSuccess() {
        restartLoader()

        dialogHelper!!.dismissProgress()
    }

    private fun restartLoader() {
        loaderManager.restartLoader(LOADER_ID_DEVICE_CONFIGURATION, Bundle.EMPTY, configurationLoaderCallbacks)
    }

    /**
     * The error body is parsed as a MessageResponse. If its modelState maps to a ModelStateError,
     * that error's resource is shown on the edit dialog. Otherwise, including on a missing body or
     * malformed JSON, the generic retry dialog appears.
     */
    private fun onError(response: Response<*>) {
        restartLoader() // restore original sensitivity
        dialogHelper!!.dismissProgress()
        thresholdPresenter!!.setSensitivityThreshold(deviceConfiguration ?: SettingsNotificationDisturbancePresenter.DEFAULT_SENSITIVITY)

        var didDisplayError = false
        try {
            // A missing body is turned into an IOException, so it takes the same logged path as a
            // read failure.
            val errorBody = response.errorBody() ?: throw IOException("Response does not have an error body")
            val errorResponse = getKoin().get<Gson>().fromJson(errorBody.string(), MessageResponse::class.java)
            ModelStateError.fromModelState(errorResponse.modelState)?.let { error ->
                didDisplayError = true
                dialogHelper!!.setEditDialogError(error.resId)
            }

        } catch (e: IOException) {
            Log.e(getTAG(this), "Error updating Disturbance Threshold settings", e)

        } catch (e: JsonSyntaxException) {
            Log.e(getTAG(this),"Error updating Disturbance Threshold settings", e)
        }

        if (!didDisplayError) {
            onDisturbanceThresholdUpdateFailure()
        }
    }

    /**
     * Built in PRE_UPDATE from lastSensitivityValue. UPDATE and GET_DEVICE_CONFIGS_FINAL later
     * read it, and UPDATE also sets its timeToLive.
     */
    private var deviceConfigurationToBeSaved: DeviceConfiguration? = null

    /**
     * The loader is created with the DeviceConfigurationLocal class and mojioId as its arguments.
     * It is started in onActivityCreated, destroyed during an update and restarted on every
     * outcome.
     */
    private val configurationLoaderCallbacks = object : LoaderManager.LoaderCallbacks<DeviceConfigurationLocal> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<DeviceConfigurationLocal> {
            return EntityLoader(this@SettingsNotificationDisturbanceFragment.context!!, DeviceConfigurationLocal::class.java, mojioId)
        }

        // When there is no stored entity or no threshold, deviceConfiguration becomes null and the
        // presenter shows DEFAULT_SENSITIVITY.
        override fun onLoadFinished(loader: Loader<DeviceConfigurationLocal>, data: DeviceConfigurationLocal?) {
            deviceConfiguration = data?.disturbanceThreshold
            thresholdPresenter!!.setSensitivityThreshold(deviceConfiguration ?: SettingsNotificationDisturbancePresenter.DEFAULT_SENSITIVITY)
        }

        override fun onLoaderReset(loader: Loader<DeviceConfigurationLocal>) {
        }
    }

    /**
     * Handles the UPDATE response. A non-empty transaction id starts polling, an empty one goes to
     * the final fetch, and an unsuccessful response goes to onError.
     */
    private class UpdateDisturbanceThresholdCallback(parent: SettingsNotificationDisturbanceFragment,
                                                    private val mojioId: String,
                                                    private val configuration: DeviceConfiguration)
        : LoggingCallback<TransactionResponse>(parent.context, getTAG(parent)) {

        /**
         * A weak reference, so a pending network call does not keep the fragment alive; if the
         * fragment has been collected, the result is ignored.
         */
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<TransactionResponse>, response: Response<TransactionResponse>) {
            val parent = parentRef.get()
            if (response.isSuccessful && parent != null) {
                if (!TextUtils.isEmpty(response.body()!!.transactionId)) {
                    // the update is pending on the device, so poll for the new configuration
                    val expirationTimestamp = LocalTimeUtils.getCurrentLocalTime(parent.context!!) + POLL_DURATION_MS
                    parent.getApp()?.let { app ->
                        app.getKoin()
                            .get<MojioClient>()
                            .rest()
                            .getDeviceConfiguration(mojioId)
                            .enqueue(VehicleConfigurationDataPersistingCallback(app, mojioId,
                                GetUpdatedConfigurationCallback(parent, expirationTimestamp, mojioId, configuration)
                            ))
                    }
                } else {
                    parent.onDisturbanceThresholdUpdated()
                }
            } else parent?.onError(response)
        }

        /**
         * On a transport failure, the stored threshold is reloaded and a network error is shown.
         */
        override fun onCallbackFailure(call: Call<TransactionResponse>, t: Throwable) {
            val parent = parentRef.get()
            parent?.restartLoader()
            parent?.dialogHelper?.showNetworkError(true)
        }
    }

    /**
     * Fetches the configuration again until its disturbanceThreshold equals the requested one or
     * the deadline passes. The same callback instance is reused for each poll.
     */
    private class GetUpdatedConfigurationCallback(parent: SettingsNotificationDisturbanceFragment,
                                                  private val expirationTimestamp: Long,
                                                  private val mojioId: String,
                                                  private val configuration: DeviceConfiguration)
        : LoggingCallback<DeviceConfiguration>(parent.context, getTAG(parent)) {

        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<DeviceConfiguration>, response: Response<DeviceConfiguration>) {
            // A fragment that is no longer added counts as gone. Polling then stops, and neither
            // outcome handler runs.
            val parent = parentRef.get()?.takeIf { it.isAdded }
            // An unsuccessful response also counts as "not yet", so a server error is retried
            // until the deadline rather than reported at once.
            val requiresPolling = !response.isSuccessful
                || response.body()!!.disturbanceThreshold != configuration.disturbanceThreshold

            if (requiresPolling
                && parent != null
                && LocalTimeUtils.getCurrentLocalTime(parent.context!!) < expirationTimestamp) {

                // Each poll clones the finished call, since a Retrofit call cannot be enqueued
                // twice, and wraps this callback again so the next response returns here.
                parent.pollHandler!!.postDelayed(object : Runnable {
                    override fun run() {
                        call.clone().enqueue(VehicleConfigurationDataPersistingCallback(parent.getApp()!!,
                            mojioId,
                            this@GetUpdatedConfigurationCallback))
                    }
                }, POLL_INTERVAL_MS.toLong())
            } else if (!requiresPolling) {
                // A matching threshold reloads the stored value and closes progress.
                parent?.onDisturbanceThresholdUpdateSuccess()
            } else {
                // Reached when the deadline has passed while values still differ, or when the
                // fragment is gone, in which case nothing happens.
                parent?.onDisturbanceThresholdUpdateFailure()
            }
        }

        override fun onCallbackFailure(call: Call<DeviceConfiguration>, t: Throwable) {
            val parent = parentRef.get()?.takeIf { it.isAdded }
            parent?.restartLoader()
            parent?.dialogHelper?.showNetworkError(true)
        }
    }

    /**
     * Decides success from the final fetch. When success starts false and both thresholds are
     * present, success becomes their equality. When success starts true, as passed by
     * GET_DEVICE_CONFIGS_FINAL, any successful response counts as success.
     */
    private class GetDisturbanceThresholdCallback(parent: SettingsNotificationDisturbanceFragment,
                                                  private var success: Boolean,
                                                  private val requestedConfiguration: DeviceConfiguration?)
                                                    : LoggingCallback<DeviceConfiguration>(parent.context, getTAG(parent)) {

        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<DeviceConfiguration>, response: Response<DeviceConfiguration>) {
            val parent = parentRef.get()
            if (response.isSuccessful) {
                val body = response.body()
                val requestedThreshold = requestedConfiguration?.disturbanceThreshold
                val updatedThreshold = body?.disturbanceThreshold
                if (!success && requestedThreshold != null && updatedThreshold != null) {
                    success = requestedThreshold == updatedThreshold
                }

                if (success) {
                    parent?.onDisturbanceThresholdUpdateSuccess()
                } else {
                    parent?.onDisturbanceThresholdUpdateFailure()
                }
            } else {
                // An unsuccessful response is turned into an exception and sent to the failure
                // path, so onCallbackFailure shows a network error.
                onFailure(call, UnexpectedServerErrorException.fromResponse(response))
            }
        }

        override fun onCallbackFailure(call: Call<DeviceConfiguration>, t: Throwable) {
            val parent = parentRef.get()
            parent?.dialogHelper?.showNetworkError(true)
        }
    }
}
