/*
 * Shows and edits one vehicle's notification settings. The vehicle, its activity settings and its
 * sound settings come from local database loaders, and each resume also fetches the activity
 * settings and the sound storage item from the server. Two DataSyncStateMachine instances record
 * database and server results for the activity and sound data, and updateUi hands the data to the
 * presenter only when both report isDataFullySynced. Toggling a switch stores the pending Settings
 * and analytics details in fields, then sends an update request. Success re-fetches from the
 * server, while failure redraws the held data and offers a retry. Row taps log an analytics event
 * and hand navigation to settingsActivity.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.moj.java.sdk.Resource
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.java.sdk.model.stream.Settings
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.GetStorageItemCallback
import io.moj.mobile.android.motion.data.callback.GetVehicleNotificationSettingsCallback
import io.moj.mobile.android.motion.data.callback.SoundVehicleStorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.UpdateVehicleNotificationSettingsCallback
import io.moj.mobile.android.motion.data.callback.VehicleActivitySettingsDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.VehicleActivitySettingsLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.VehicleSoundSettingsLoaderCallbacks
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings
import io.moj.mobile.android.motion.data.model.VehicleSound
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachine
import io.moj.mobile.android.motion.util.SettingsUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.extension.string

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * One fragment receives every event here: presenter events, API callback results and loader
 * results all arrive through the listener interfaces below.
 */
class SettingsVehicleNotificationsListFragment : SettingsFragment(),
    SettingsVehicleNotificationsListPresenter.OnSettingChangedListener,
    GetVehicleNotificationSettingsCallback.Listener,
    UpdateVehicleNotificationSettingsCallback.Listener,
    GetStorageItemCallback.Listener<VehicleSound>,
    VehicleLoaderCallbacks.Listener,
    VehicleActivitySettingsLoaderCallbacks.Listener,
    VehicleSoundSettingsLoaderCallbacks.Listener {

    /**
     * Gets database results from onVehicleActivitySettingsListLoaded and server results from the
     * activity-settings API callbacks. onVehicleActivitySettingsLoaded and updateUi read it before
     * using vehicleActivitySettings.
     */
    private val settingsSyncStateMachine = DataSyncStateMachine()
    /**
     * Gets database results from onVehicleSoundSettingsLoaded and server results from the
     * storage-item API callbacks.
     */
    private val soundSettingsSyncStateMachine = DataSyncStateMachine()
    private lateinit var vehicleId: String
    private lateinit var presenter: SettingsVehicleNotificationsListPresenter
    private var mojioId: String? = null
    private var vehicleActivitySettings: VehicleActivitySettings? = null
    private var vehicleSounds: VehicleSound? = null
    /**
     * Pending save state written by saveSettings. A second toggle before the first response
     * overwrites all three fields, so the response callbacks report analytics for the latest
     * toggle only.
     */
    private var settingsToBeSaved: Settings? = null
    private var settingNotificationToBeSaved: SettingsVehicleNotification? = null
    private var enabledStateToBeSaved = false

    override val titleResId: Int
        get() = R.string.settings_notifications_title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values come from the Bundle built by newArguments.
        vehicleId = arguments.string(ARG_VEHICLE_ID)
        mojioId = arguments.string(ARG_MOJIO_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings_vehicle_notifications_list, container, false)
        val manager = getKoin().get<FlavourManager>()
        // The presenter is created here, before onActivityCreated starts the loaders, so loader
        // results that reach updateUi find it initialised.
        presenter = SettingsVehicleNotificationsListPresenter(view, manager, this)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val lm = loaderManager
        // Loader IDs 0, 1 and 2 deliver to onVehicleLoaded, onVehicleActivitySettingsListLoaded
        // and onVehicleSoundSettingsLoaded.
        lm.initLoader(LOADER_ID_VEHICLE, VehicleLoaderCallbacks.newArguments(vehicleId),
            VehicleLoaderCallbacks.newInstance(context!!, this))
        lm.initLoader(LOADER_ID_SETTINGS, VehicleActivitySettingsLoaderCallbacks.newArguments(vehicleId),
            VehicleActivitySettingsLoaderCallbacks.newInstance(context!!, this))
        lm.initLoader(LOADER_ID_VEHICLE_SOUNDS, VehicleSoundSettingsLoaderCallbacks.newArguments(vehicleId),
            VehicleSoundSettingsLoaderCallbacks.newInstance(context!!, this))
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume means changes made on the server, or in another screen,
        // appear when the user returns.
        syncData(REQUEST_CODE_API_GET_ACTIVITY_SETTINGS)
        syncData(REQUEST_CODE_API_GET_SOUND_STORAGE)
    }

    override fun onPause() {
        super.onPause()
        // Hides any progress dialog while the fragment is paused.
        dialogHelper?.dismissProgress()
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            // A request goes out only when a context, a stored primary user id and app are all
            // present. Otherwise no server result reaches soundSettingsSyncStateMachine.
            REQUEST_CODE_API_GET_SOUND_STORAGE -> {
                context?.let { context ->
                    val userId = Preference.PRIMARY_USER.getValue(context)
                    userId?.let { userId ->
                        app?.let { app ->
                            getKoin().get<MojioClient>().storage()
                                .getStorageValue(Resource.USER.path, userId, STORAGE_VEHICLE_SOUNDS)
                                .enqueue(SoundVehicleStorageUpdateDataPersistingCallback(app, STORAGE_VEHICLE_SOUNDS,
                                    GetStorageItemCallback<VehicleSound>(this, VehicleSound::class.java, requestCode, false)))
                        }
                    }
                }
            }
            REQUEST_CODE_API_GET_ACTIVITY_SETTINGS -> {
                app?.let {
                    // If restV3 is null, no request is sent and the state machine gets no server
                    // result.
                    getKoin().get<MojioClient>().restV3?.getVehicleActivitySettings(vehicleId)
                        ?.enqueue(VehicleActivitySettingsDataPersistingCallback.wrap(it, vehicleId,
                            GetVehicleNotificationSettingsCallback(this, requestCode, false)))
                }
            }
            REQUEST_CODE_API_UPDATE_ACTIVITY_SETTINGS -> {
                // Sends the Settings object that saveSettings stored just before calling here.
                getKoin().get<MojioClient>().restV3?.updateVehicleActivitySettings(vehicleId, settingsToBeSaved)
                    ?.enqueue(UpdateVehicleNotificationSettingsCallback(this, requestCode, true))
            }
            else -> super.syncData(requestCode)
        }
    }

    override fun onApiGetVehicleNotificationSettingsSuccess(notificationSettings: Settings?) {
        // A null body counts as an unsuccessful server load and passes null on, which can lead to
        // default settings being created.
        settingsSyncStateMachine.loadedFromServer(notificationSettings != null)
        val activitySettings = if (notificationSettings != null)
            VehicleActivitySettings(this.vehicleId, notificationSettings)
        else
            null
        onVehicleActivitySettingsLoaded(activitySettings)
    }

    override fun onApiGetVehicleNotificationSettingsError(call: Call<Settings>?, response: Response<Settings>?) {
        // Only a 404 counts as "no settings on the server". Example: a 404 records a failed server
        // load, passes null on, and, once fully synced, saveSettings sends
        // SettingsUtils.createNewSettings(). Other error codes leave the state machine untouched.
        if (response != null && response.code() == 404) {
            settingsSyncStateMachine.loadedFromServer(false)
            onVehicleActivitySettingsLoaded(null)
        }
    }

    override fun onApiUpdateVehicleNotificationSettingsSuccess(response: MessageResponse?) {
        // Re-fetches so the screen shows what the server stored. The progress dialog shown by
        // saveSettings closes when that fetch reaches updateUi.
        syncData(REQUEST_CODE_API_GET_ACTIVITY_SETTINGS)
        // Null when the save was the automatic default creation, so no analytics event is sent for
        // it.
        settingNotificationToBeSaved?.let {
            trackRequestAnalytics(it, enabledStateToBeSaved, true)
        }
    }

    override fun onApiUpdateVehicleNotificationSettingsError(call: Call<MessageResponse>?, response: Response<MessageResponse>?) {
        dialogHelper?.dismissProgress()

        // Falls back to fresh defaults so the presenter always gets a non-null value after a
        // failed save.
        vehicleActivitySettings = vehicleActivitySettings ?: VehicleActivitySettings(vehicleId, SettingsUtils.createNewSettings())
        updateUi()
        dialogHelper?.showRetryError(false)
        settingNotificationToBeSaved?.let {
            trackRequestAnalytics(it, enabledStateToBeSaved, false)
        }
    }

    override fun onApiGetStorageItemSuccess(item: VehicleSound?) {
        // Records only the server result. vehicleSounds is set solely in onSoundSettingsLoaded,
        // from the database loader.
        soundSettingsSyncStateMachine.loadedFromServer(item != null)
    }

    override fun onApiGetStorageItemError(call: Call<String>?, response: Response<String>?) {
        // A failed fetch still counts as a server result, and updateUi then draws whatever data is
        // already held.
        soundSettingsSyncStateMachine.loadedFromServer(false)
        updateUi()
    }

    override fun onVehicleLoaded(vehicle: Vehicle?) {
        vehicle?.let {
            // If the context is gone, subtitle is set to null.
            val vehicleListSubtitleResId = context?.let { context -> VehicleUtils.normalizeVehicleName(context, it) }
            subtitle = vehicleListSubtitleResId
        }
    }

    override fun onVehicleActivitySettingsListLoaded(vehicleActivitySettings: VehicleActivitySettings?) {
        settingsSyncStateMachine.loadedFromDatabase(vehicleActivitySettings != null)
        onVehicleActivitySettingsLoaded(vehicleActivitySettings)
    }

    override fun onVehicleSoundSettingsLoaded(vehicleSound: VehicleSound?) {
        soundSettingsSyncStateMachine.loadedFromDatabase(vehicleSound != null)
        onSoundSettingsLoaded(vehicleSound)
    }

    override fun onSettingToggled(setting: SettingsVehicleNotification, enabled: Boolean) {
        // Only TRIP_START maps to a Settings field. Any other value logs a warning, and settings
        // becomes null, so nothing is saved.
        var settings: Settings? = Settings()
        when (setting) {
            SettingsVehicleNotification.TRIP_START -> {
                settings!!.isEnableTripStartActivity = enabled
            }
            else -> {
                settings = null
                Log.w(TAG, "Don't know how to toggle unmapped setting $setting to $enabled")
            }
        }
        settings?.let { saveSettings(it, setting, enabled) }
    }

    private fun saveSettings(settings: Settings, settingNotification: SettingsVehicleNotification?, enabled: Boolean) {
        // This progress dialog is closed by updateUi, by the update error callback or by onPause.
        dialogHelper?.showProgress(R.string.settings_notifications_progress_dialog_message)
        settingsToBeSaved = settings
        settingNotificationToBeSaved = settingNotification
        enabledStateToBeSaved = enabled
        syncData(REQUEST_CODE_API_UPDATE_ACTIVITY_SETTINGS)
    }

    /**
     * Each row tap logs its own event and passes the vehicle id to settingsActivity. Only the
     * disturbance row also passes mojioId.
     */
    override fun onTripStartClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_TRIP_START_TAPPED)
        settingsActivity.onVehicleTripStartNotificationSelected(vehicleId)
    }

    override fun onTripCompleteClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_TRIP_COMPLETE_TAPPED)
        settingsActivity.onVehicleTripCompleteNotificationSelected(vehicleId)
    }

    override fun onLowFuelClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_LOW_FUEL_TAPPED)
        settingsActivity.onVehicleLowFuelNotificationSelected(vehicleId)
    }

    override fun onSpeedClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_SPEED_LIMIT_TAPPED)
        settingsActivity.onVehicleSpeedNotificationSelected(vehicleId)
    }

    override fun onDisturbanceClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_DISTURBANCES_TAPPED)
        settingsActivity.onVehicleDisturbanceNotificationSelected(vehicleId, mojioId)
    }

    override fun onTowClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_TOW_TAPPED)
        settingsActivity.onVehicleTowNotificationSelected(vehicleId)
    }

    override fun onCheckEngineClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_CHECK_ENGINE_TAPPED)
        settingsActivity.onVehicleCheckEngineNotificationSelected(vehicleId)
    }

    override fun onLowBatteryClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_LOW_BATTERY_TAPPED)
        settingsActivity.onVehicleLowBatteryNotificationSelected(vehicleId)
    }

    override fun onDtcClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_DTC_TAPPED)
        settingsActivity.onVehicleDtcNotificationSelected(vehicleId)
    }

    override fun onRecallsClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_RECALLS_TAPPED)
        settingsActivity.onVehicleRecallsNotificationSelected(vehicleId)
    }

    override fun onAirFilterClicked() {
        trackEvent(Event.NOTIFICATIONS_CAR_DEVICE_CONFIGURE_NOTIFICATIONS_AIRFILTER_TAPPED)
        settingsActivity.onVehicleAirFilterNotificationSelected(vehicleId)
    }

    override fun onCancelRequest() {
        super.onCancelRequest()
        // Restart the vehicle activity settings loader to reload the settings persisted in the database.
        loaderManager.restartLoader(LOADER_ID_SETTINGS,
            VehicleActivitySettingsLoaderCallbacks.newArguments(vehicleId),
            VehicleActivitySettingsLoaderCallbacks.newInstance(context!!, this))
    }

    private fun onSoundSettingsLoaded(sound: VehicleSound?) {
        // Sound values that arrive before the sound state machine reports fully synced are
        // dropped.
        if (soundSettingsSyncStateMachine.isDataFullySynced) {
            vehicleSounds = sound
            updateUi()
        }
    }

    private fun onVehicleActivitySettingsLoaded(vehicleActivitySettings: VehicleActivitySettings?) {
        if (settingsSyncStateMachine.isDataFullySynced) {
            // A null value after full sync means no settings exist on either side. Defaults are
            // then saved with no setting and enabled true, so the success callback re-fetches but
            // sends no analytics event.
            if (vehicleActivitySettings == null) {
                saveSettings(SettingsUtils.createNewSettings(), null, true)
            } else {
                this.vehicleActivitySettings = vehicleActivitySettings
                updateUi()
            }
        }
    }

    private fun updateUi() {
        // Both state machines must report fully synced. Until then the progress dialog stays up
        // and the presenter keeps its earlier values.
        if (soundSettingsSyncStateMachine.isDataFullySynced && settingsSyncStateMachine.isDataFullySynced) {
            dialogHelper!!.dismissProgress()
            presenter.settings = vehicleActivitySettings
            presenter.soundSettings = vehicleSounds
        }
    }

    private fun trackRequestAnalytics(setting: SettingsVehicleNotification, enabled: Boolean, success: Boolean) {
        // Matches on the (enabled, success) pair. Example: enabled false and success true gives
        // notificationOffSuccessEvent. The else branch covers false to false.
        val event = when (enabled to success) {
            true to true -> setting.notificationOnSuccessEvent
            true to false -> setting.notificationOnFailureEvent
            false to true -> setting.notificationOffSuccessEvent
            else -> setting.notificationOffFailureEvent
        }
        trackEvent(event)
    }

    companion object {
        /**
         * Loader IDs must stay unique within this fragment's loaderManager. They are a separate
         * numbering from the request codes below.
         */
        private const val LOADER_ID_VEHICLE = 0
        private const val LOADER_ID_SETTINGS = 1
        private const val LOADER_ID_VEHICLE_SOUNDS = 2
        private val TAG = SettingsVehicleNotificationsListFragment::class.java.simpleName
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_MOJIO_ID = "ARG_MOJIO_ID"
        /**
         * syncData dispatches on these codes, and any other code goes to
         * SettingsFragment.syncData.
         */
        private const val REQUEST_CODE_API_GET_SOUND_STORAGE = 0
        private const val REQUEST_CODE_API_GET_ACTIVITY_SETTINGS = 1
        private const val REQUEST_CODE_API_UPDATE_ACTIVITY_SETTINGS = 2
        /**
         * Storage key read under the primary user's USER resource for the per-vehicle sound
         * settings.
         */
        private const val STORAGE_VEHICLE_SOUNDS = "Motion.Sound.Vehicles"

        /**
         * Builds the arguments that onCreate reads. mojioId may be null and is only forwarded for
         * the disturbance row.
         */
        fun newArguments(vehicleId: String, mojioId: String?): Bundle {
            val args = Bundle()
            args.putString(ARG_VEHICLE_ID, vehicleId)
            args.putString(ARG_MOJIO_ID, mojioId)
            return args
        }

        /**
         * Creates the fragment with its arguments already attached, so onCreate can read
         * vehicleId.
         */
        fun newInstance(vehicleId: String, mojioId: String?) =
            SettingsVehicleNotificationsListFragment().apply {
                arguments = newArguments(vehicleId, mojioId)
            }
    }
}
