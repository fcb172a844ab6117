/*
 * Shows and edits one vehicle notification setting, chosen by a SettingsVehicleNotification value,
 * for one vehicle: an on/off toggle and a per-notification sound. onCreate reads the vehicle id
 * and setting from the arguments, onCreateView builds the presenter, and onActivityCreated starts
 * three loaders and two API fetches, so the view and presenter exist before any loader or API
 * callback reaches them. Loader results feed the presenter, while presenter events (onToggle,
 * onCheckedChanged) build pending values in fields and call syncData, which picks a REST or
 * storage request by request code. Sounds live in user storage under "Motion.Sound.Vehicles" as
 * one JSON map from vehicle id to VehicleSound, so a sound change rewrites the entire map.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.loader.app.LoaderManager
import com.google.gson.Gson
import io.moj.java.sdk.Resource
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.java.sdk.model.stream.Settings
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.GetVehicleNotificationSettingsCallback
import io.moj.mobile.android.motion.data.callback.GetVehicleSoundSettingsCallback
import io.moj.mobile.android.motion.data.callback.SoundVehicleStorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.UpdateStorageCallback
import io.moj.mobile.android.motion.data.callback.UpdateVehicleNotificationSettingsCallback
import io.moj.mobile.android.motion.data.callback.VehicleActivitySettingsDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.VehicleActivitySettingsLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.VehiclesSoundSettingsLoaderCallbacks
import io.moj.mobile.android.motion.data.model.SoundSetting
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings
import io.moj.mobile.android.motion.data.model.VehicleSound
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import io.moj.mobile.android.motion.ui.shared.NotificationSound
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getDefaultString
import java.util.HashMap
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

/**
 * Acts as listener for API callbacks, loader callbacks and presenter events; every one of these is
 * routed back into the fields below or into syncData.
 */
open class SettingsVehicleNotificationFragment : SettingsFragment(),
    GetVehicleNotificationSettingsCallback.Listener,
    UpdateVehicleNotificationSettingsCallback.Listener,
    GetVehicleSoundSettingsCallback.Listener,
    UpdateStorageCallback.Listener,
    VehicleLoaderCallbacks.Listener,
    VehicleActivitySettingsLoaderCallbacks.Listener,
    VehiclesSoundSettingsLoaderCallbacks.Listener,
    SettingsVehicleNotificationPresenter.OnSettingsChangedListener {

    companion object {
        const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        const val ARG_SETTING = "ARG_SETTING"

        /**
         * The keys written here are the ones onCreate reads back; the setting is stored with
         * putSerializable and read with getSerializable.
         */
        fun newArguments(vehicleId: String, setting: SettingsVehicleNotification): Bundle {
            return Bundle().apply {
                putString(ARG_VEHICLE_ID, vehicleId)
                putSerializable(ARG_SETTING, setting)
            }
        }

        /**
         * Builds a fragment with the arguments it needs; creating the fragment any other way
         * leaves arguments null and onCreate throws.
         */
        fun newInstance(
            vehicleId: String,
            setting: SettingsVehicleNotification
        ): SettingsVehicleNotificationFragment {
            return SettingsVehicleNotificationFragment().apply {
                arguments = newArguments(vehicleId, setting)
            }
        }

        /**
         * These request codes select a branch in syncData and are handed to the callbacks, which
         * report them back (for example to onUpdateStorageSuccess).
         */
        private const val REQUEST_CODE_API_GET_NOTIFICATION_SETTINGS = 0
        private const val REQUEST_CODE_API_UPDATE_NOTIFICATION_SETTINGS = 1
        private const val REQUEST_CODE_API_GET_VEHICLE_SOUND_SETTINGS = 2
        private const val REQUEST_CODE_API_UPDATE_VEHICLE_SOUND_SETTINGS = 3
        /**
         * Loader ids only need to be distinct within this fragment's loaderManager;
         * LOADER_ID_SETTINGS is reused by onCancelRequest to restart that loader.
         */
        private const val LOADER_ID_VEHICLE = 0
        private const val LOADER_ID_SETTINGS = 1
        private const val LOADER_ID_VEHICLE_SOUNDS = 2

        /**
         * Analytics codes for trackRequestAnalytics, separate from the API request codes even
         * though the numbers overlap; ON is used when the saved state is enabled, OFF otherwise.
         */
        const val REQUEST_CODE_ON = 0
        const val REQUEST_CODE_OFF = 1


        /**
         * Returns the SoundSetting field of vehicleSound that belongs to the given setting, or
         * null when either argument is null; for example LOW_FUEL returns vehicleSound.lowFuel.
         * Keep this mapping in step with setSettingsSpecificSound, which writes the same fields.
         */
        fun getSettingsSpecificSound(
            setting: SettingsVehicleNotification?,
            vehicleSound: VehicleSound?
        ): SoundSetting? {
            return if (setting != null && vehicleSound != null) {
                when (setting) {
                    SettingsVehicleNotification.TRIP_START -> vehicleSound.tripStart
                    SettingsVehicleNotification.TRIP_COMPLETE -> vehicleSound.tripComplete
                    SettingsVehicleNotification.LOW_FUEL -> vehicleSound.lowFuel
                    SettingsVehicleNotification.SPEED_LIMIT -> vehicleSound.speed
                    SettingsVehicleNotification.DISTURBANCE -> vehicleSound.disturbance
                    SettingsVehicleNotification.TOWING -> vehicleSound.towing
                    SettingsVehicleNotification.CHECK_ENGINE -> vehicleSound.checkEngine
                    SettingsVehicleNotification.LOW_BATTERY -> vehicleSound.lowBattery
                    SettingsVehicleNotification.DTC -> vehicleSound.dtc
                    SettingsVehicleNotification.RECALLS -> vehicleSound.recalls
                    SettingsVehicleNotification.AIR_FILTER -> vehicleSound.airFilter
                }
            } else {
                null
            }
        }
    }

    /**
     * Assigned in onCreate from the arguments; reading either before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var vehicleId: String
    protected lateinit var setting: SettingsVehicleNotification

    /**
     * Created in onCreateView; the loader callbacks call into it, which is why the loaders start
     * only in onActivityCreated.
     */
    protected lateinit var presenter: SettingsVehicleNotificationPresenter
    /**
     * Last settings delivered by the settings loader; onApiUpdateVehicleNotificationSettingsError
     * pushes them back into the presenter to undo a failed toggle.
     */
    private var vehicleActivitySettings: VehicleActivitySettings? = null
    /**
     * Vehicle id to sound map; the sounds loader stores a copy and the API success stores the
     * returned map itself. It stays null until one of them arrives.
     */
    private var vehicleSoundMap: MutableMap<String, VehicleSound>? = null

    /**
     * Main-looper handler used by onSoundSettingsLoaded to post the progress dismissal.
     */
    protected var handler = Handler(Looper.getMainLooper())

    @StringRes
    override var titleResId: Int = 0

    /**
     * Built fresh in onToggle with only the toggled flag set, and read with !! in the update
     * branch of syncData, so that branch must only run after onToggle.
     */
    private var settingsToBeSaved: io.moj.java.sdk.model.stream.Settings? = null
    /**
     * Remembers the toggled value so the update success can report ON or OFF to analytics.
     */
    private var enabledStateToBeSaved: Boolean = false
    /**
     * The sound last picked in the presenter; null or DEFAULT means "use the default" when the
     * update branch builds the SoundSetting.
     */
    private var soundSettingToBeSaved: NotificationSound? = null
    /**
     * Preview player for the picked sound; released in onPause and before each new preview.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // arguments!! throws when the fragment was not created with newArguments.
        arguments!!.let {
            vehicleId = it.getString(ARG_VEHICLE_ID)!!
            setting = it.getSerializable(ARG_SETTING) as SettingsVehicleNotification
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_settings_notification_detailed,
            container,
            false
        )

        // The custom-notification section of the shared layout is hidden on this screen.
        val customContainer = view.findViewById<View>(R.id.container_settings_custom_notification)
        customContainer.visibility = View.GONE

        // The presenter wraps the inflated view and reports user changes back through the
        // OnSettingsChangedListener methods.
        presenter = SettingsVehicleNotificationPresenter(view, setting)
        presenter.setOnSettingsChangedListener(this)

        setSubtitle(getString(setting.titleResId))

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context: Context = requireContext()

        // initLoader reuses an existing loader with the same id (for example after a configuration
        // change) instead of creating a new one.
        loaderManager.initLoader(
            LOADER_ID_VEHICLE,
            VehicleLoaderCallbacks.newArguments(vehicleId),
            VehicleLoaderCallbacks.newInstance(context, this)
        )

        loaderManager.initLoader(
            LOADER_ID_SETTINGS,
            VehicleActivitySettingsLoaderCallbacks.newArguments(vehicleId),
            VehicleActivitySettingsLoaderCallbacks.newInstance(context, this)
        )

        loaderManager.initLoader(
            LOADER_ID_VEHICLE_SOUNDS,
            Bundle.EMPTY,
            VehiclesSoundSettingsLoaderCallbacks.newInstance(context, this)
        )

        // Both fetches are asynchronous, so their callbacks can arrive in either order relative to
        // each other and to the loaders.
        syncData(REQUEST_CODE_API_GET_VEHICLE_SOUND_SETTINGS)
        syncData(REQUEST_CODE_API_GET_NOTIFICATION_SETTINGS)
    }

    /**
     * Stops and frees any preview so playback does not continue after the screen leaves the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        player?.let {
            it.stop()
            it.release()
            player = null
        }
    }

    /**
     * Each branch does nothing when the app, the REST or storage client, or the primary user id is
     * null.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_GET_NOTIFICATION_SETTINGS -> {
                getApp()?.also { app ->
                    getKoin().get<MojioClient>().restV3?.also {
                        it.getVehicleActivitySettings(vehicleId)?.enqueue(
                            VehicleActivitySettingsDataPersistingCallback.wrap(
                                app,
                                vehicleId,
                                GetVehicleNotificationSettingsCallback(this, requestCode, sendToBackground = false)
                            ).withDelete(VehicleActivitySettings::class.java)
                        )
                    }
                }
            }
            REQUEST_CODE_API_UPDATE_NOTIFICATION_SETTINGS -> {
                // The progress dialog shown here is dismissed by the GET success or error handlers
                // after onApiUpdateVehicleNotificationSettingsSuccess refetches, or directly by
                // the update error handler.
                dialogHelper!!.showProgress(R.string.settings_notifications_progress_dialog_message)
                if (getApp() != null) {
                    getKoin().get<MojioClient>().restV3?.also {
                        it.updateVehicleActivitySettings(vehicleId, settingsToBeSaved!!)?.enqueue(
                            UpdateVehicleNotificationSettingsCallback(
                                this,
                                requestCode,
                                sendToBackground = true
                            )
                        )
                    }
                }
            }
            // Reads the user's stored per-vehicle sound map; the result reaches
            // onApiGetVehicleSoundSettingsSuccess through the wrapped
            // GetVehicleSoundSettingsCallback.
            REQUEST_CODE_API_GET_VEHICLE_SOUND_SETTINGS -> {
                Preference.PRIMARY_USER.getValue(requireContext())?.also { userId ->
                    getApp()?.also { app ->
                        getKoin().get<MojioClient>().storage()?.also {
                            it.getStorageValue(
                                Resource.USER.path,
                                userId,
                                "Motion.Sound.Vehicles"
                            )?.enqueue(
                                SoundVehicleStorageUpdateDataPersistingCallback(
                                    app,
                                    "Motion.Sound.Vehicles",
                                    GetVehicleSoundSettingsCallback(
                                        this,
                                        requestCode,
                                        sendToBackground = false
                                    )
                                ).withDelete(Storage::class.java)
                            )
                        }

                    }
                }
            }
            // Builds the new sound for this setting and saves the full map. Example: setting is
            // LOW_FUEL and the user picked a non-default sound S; the vehicle's VehicleSound (or a
            // new default one) yields its lowFuel SoundSetting (or a new default), which gets
            // useDefault = false and notificationSound = S, is written back to lowFuel, and the
            // map is sent as JSON.
            REQUEST_CODE_API_UPDATE_VEHICLE_SOUND_SETTINGS -> {
                dialogHelper!!.showProgress(R.string.updating)
                // When the vehicle already has an entry, that same object is changed in place, so
                // vehicleSoundMap shows the new sound before the storage call returns.
                val currentSoundObject: VehicleSound =
                    if (vehicleSoundMap?.get(vehicleId) != null) {
                        vehicleSoundMap?.get(vehicleId)!!
                    } else {
                        VehicleSound.newDefault()
                    }
                val soundSettingToBeSaved = getSettingsSpecificSound(setting, currentSoundObject)
                    ?: SoundSetting.newDefault()
                // this.soundSettingToBeSaved is the field holding the picked NotificationSound,
                // shadowed here by the local SoundSetting of the same name.
                if (this.soundSettingToBeSaved == null || this.soundSettingToBeSaved == NotificationSound.DEFAULT) {
                    soundSettingToBeSaved.useDefault = true
                } else {
                    soundSettingToBeSaved.useDefault = false
                    soundSettingToBeSaved.notificationSound = this.soundSettingToBeSaved!!
                }
                // Needed when either object was newly created by newDefault, since only then is
                // the SoundSetting not already the field it came from.
                setSettingsSpecificSound(currentSoundObject, setting, soundSettingToBeSaved)
                // The whole per-vehicle sound map is written back to the user's storage
                val map = vehicleSoundMap ?: HashMap()
                map[vehicleId] = currentSoundObject
                // The map is serialized with the Gson instance from Koin and sent as one storage
                // value, replacing whatever was stored under the key.
                val updatedSoundMap: String = getKoin().get<Gson>().toJson(map)
                Preference.PRIMARY_USER.getValue(requireContext())?.also { userId ->
                    getApp()?.also { app ->
                        getKoin().get<MojioClient>().storage()?.also {
                            it.updateStorage(
                                Resource.USER.path,
                                userId,
                                "Motion.Sound.Vehicles",
                                updatedSoundMap
                            )?.enqueue(
                                SoundVehicleStorageUpdateDataPersistingCallback(
                                    app,
                                    "Motion.Sound.Vehicles",
                                    UpdateStorageCallback(this, requestCode, sendToBackground = true)
                                ).withDelete(Storage::class.java)
                            )
                        }
                    }
                }
            }
            else -> super.syncData(requestCode)
        }
    }

    /**
     * The returned settings object is not used here; this handler only closes the edit dialog and
     * the progress dialog.
     */
    override fun onApiGetVehicleNotificationSettingsSuccess(notificationSettings: io.moj.java.sdk.model.stream.Settings) {
        dialogHelper!!.dismiss(EditTextDialogFragment.TAG)
        dialogHelper!!.dismissProgress()
    }

    override fun onApiGetVehicleNotificationSettingsError(
        call: Call<io.moj.java.sdk.model.stream.Settings>,
        response: Response<io.moj.java.sdk.model.stream.Settings>
    ) {
        dialogHelper!!.dismiss(EditTextDialogFragment.TAG)
        dialogHelper!!.dismissProgress()
    }


    /**
     * Refetches settings after a successful update and records success analytics; the progress
     * dialog stays up until that fetch completes.
     */
    override fun onApiUpdateVehicleNotificationSettingsSuccess(response: MessageResponse) {
        syncData(REQUEST_CODE_API_GET_NOTIFICATION_SETTINGS)
        trackRequestAnalytics(
            if (enabledStateToBeSaved) REQUEST_CODE_ON else REQUEST_CODE_OFF,
            true
        )
    }

    /**
     * Restores the presenter to the last loaded settings so the toggle no longer shows the value
     * that failed to save.
     */
    override fun onApiUpdateVehicleNotificationSettingsError(
        call: Call<MessageResponse>,
        response: Response<MessageResponse>
    ) {
        dialogHelper?.dismissProgress()
        presenter.setSettings(vehicleActivitySettings)
    }

    /**
     * Replaces the map reference with the API result, so later updates in syncData change that
     * same map object.
     */
    override fun onApiGetVehicleSoundSettingsSuccess(soundSettings: MutableMap<String, VehicleSound>) {
        vehicleSoundMap = soundSettings
    }

    /**
     * Errors are ignored; vehicleSoundMap keeps whatever the loader or an earlier fetch stored.
     */
    override fun onApiGetVehicleSoundSettingsError(call: Call<String>, response: Response<String>) {}

    override fun onUpdateStorageSuccess(storageData: String, requestCode: Int) {
        dialogHelper!!.dismissProgress()
    }

    override fun onUpdateStorageError(
        call: Call<String>,
        response: Response<String>,
        requestCode: Int
    ) {
        dialogHelper!!.dismissProgress()
    }

    /**
     * The screen title becomes the vehicle's display name as built by
     * VehicleUtils.normalizeVehicleName.
     */
    override fun onVehicleLoaded(vehicle: Vehicle) {
        title = VehicleUtils.normalizeVehicleName(requireContext(), vehicle)
    }

    override fun onVehicleActivitySettingsListLoaded(vehicleActivitySettings: VehicleActivitySettings?) {
        this.vehicleActivitySettings = vehicleActivitySettings
        presenter.setSettings(vehicleActivitySettings)
    }

    /**
     * Copies into a HashMap so the update branch can put entries into it; a null map becomes
     * empty, and the presenter then gets a null sound for this vehicle.
     */
    override fun onVehiclesSoundSettingsLoaded(vehiclesSound: Map<String, VehicleSound>?) {
        vehicleSoundMap = if (vehiclesSound == null) HashMap() else HashMap(vehiclesSound)
        val currentSound = vehicleSoundMap?.get(vehicleId)
        onSoundSettingsLoaded(currentSound)

    }

    /**
     * Records the on/off event, builds a Settings with only this setting's flag assigned, then
     * sends it. Other flags keep whatever values a new Settings has.
     */
    override fun onToggle(enabled: Boolean) {
        trackEvent(if (enabled) setting.notificationOnEvent else setting.notificationOffEvent)

        settingsToBeSaved = io.moj.java.sdk.model.stream.Settings()
        when (setting) {
            SettingsVehicleNotification.TRIP_START -> settingsToBeSaved?.enableTripStartActivity =
                enabled
            SettingsVehicleNotification.TRIP_COMPLETE -> settingsToBeSaved?.enableTripCompletedActivity =
                enabled
            SettingsVehicleNotification.LOW_FUEL -> settingsToBeSaved?.enableLowFuelActivity =
                enabled
            SettingsVehicleNotification.SPEED_LIMIT -> settingsToBeSaved?.enableSpeedActivity =
                enabled
            SettingsVehicleNotification.DISTURBANCE -> settingsToBeSaved?.enableDisturbanceActivity =
                enabled
            SettingsVehicleNotification.TOWING -> settingsToBeSaved?.enableTowActivity = enabled
            SettingsVehicleNotification.CHECK_ENGINE -> settingsToBeSaved?.enableCheckEngineActivity =
                enabled
            SettingsVehicleNotification.LOW_BATTERY -> settingsToBeSaved?.enableLowBatteryActivity =
                enabled
            SettingsVehicleNotification.DTC -> settingsToBeSaved?.enableDtcActivity = enabled
            SettingsVehicleNotification.RECALLS -> settingsToBeSaved?.enableRecallActivity = enabled
            SettingsVehicleNotification.AIR_FILTER -> settingsToBeSaved?.enableAirFilterMaintenanceActivity =
                enabled
        }

        enabledStateToBeSaved = enabled
        syncData(REQUEST_CODE_API_UPDATE_NOTIFICATION_SETTINGS)
    }

    /**
     * Any running preview is stopped and released first, so only one player exists at a time.
     */
    override fun onCheckedChanged(sound: NotificationSound) {
        player?.let {
            it.stop()
            it.release()
            player = null
        }
        // DEFAULT previews the system default notification sound, NO_SOUND plays nothing, and any
        // other value plays its own sound resource.
        if (sound == NotificationSound.DEFAULT) {
            player = MediaPlayer.create(
                context,
                android.provider.Settings.System.DEFAULT_NOTIFICATION_URI
            )
        } else if (sound != NotificationSound.NO_SOUND) {
            player = MediaPlayer.create(context, sound.soundResId)
        }
        // MediaPlayer.create returns null when it cannot prepare the source, so playback is
        // skipped in that case.
        player?.also {
            it.start()
        }
        // Every selection is saved at once; there is no separate confirm step.
        soundSettingToBeSaved = sound
        syncData(REQUEST_CODE_API_UPDATE_VEHICLE_SOUND_SETTINGS)
    }

    /**
     * Restarting the settings loader reloads stored settings into the presenter, which drops any
     * change the cancelled request would have made.
     */
    override fun onCancelRequest() {
        super.onCancelRequest()
        loaderManager.restartLoader(
            LOADER_ID_SETTINGS,
            VehicleActivitySettingsLoaderCallbacks.newArguments(vehicleId),
            VehicleActivitySettingsLoaderCallbacks.newInstance(requireContext(), this)
        )
    }

    /**
     * Returns the setting's title string through getDefaultString, or null when the fragment has
     * no context.
     */
    override fun getScreenSuffix(): String? {
        return context?.let {
            it.getDefaultString(setting.titleResId)
        }
    }

    /**
     * Open so subclasses can change the events sent; request codes other than ON and OFF send
     * nothing.
     */
    protected open fun trackRequestAnalytics(requestCode: Int, success: Boolean) {
        when (requestCode) {
            REQUEST_CODE_ON -> trackEvent(if (success) setting.notificationOnSuccessEvent else setting.notificationOnFailureEvent)
            REQUEST_CODE_OFF -> trackEvent(if (success) setting.notificationOffSuccessEvent else setting.notificationOffFailureEvent)
        }
    }

    /**
     * The progress dismissal is posted to the main handler instead of being called directly, then
     * the presenter shows this vehicle's sound (possibly null).
     */
    private fun onSoundSettingsLoaded(vehicleSound: VehicleSound?) {
        handler.post(SettingsFragment.DismissProgressRunnable(this))
        presenter.setSound(vehicleSound)
    }

    /**
     * Writes soundSetting into the VehicleSound field for the given setting; the inverse of
     * getSettingsSpecificSound.
     */
    private fun setSettingsSpecificSound(
        vehicleSound: VehicleSound,
        setting: SettingsVehicleNotification,
        soundSetting: SoundSetting
    ) {
        when (setting) {
            SettingsVehicleNotification.TRIP_START -> vehicleSound.tripStart = soundSetting
            SettingsVehicleNotification.TRIP_COMPLETE -> vehicleSound.tripComplete = soundSetting
            SettingsVehicleNotification.LOW_FUEL -> vehicleSound.lowFuel = soundSetting
            SettingsVehicleNotification.SPEED_LIMIT -> vehicleSound.speed = soundSetting
            SettingsVehicleNotification.DISTURBANCE -> vehicleSound.disturbance = soundSetting
            SettingsVehicleNotification.TOWING -> vehicleSound.towing = soundSetting
            SettingsVehicleNotification.CHECK_ENGINE -> vehicleSound.checkEngine = soundSetting
            SettingsVehicleNotification.LOW_BATTERY -> vehicleSound.lowBattery = soundSetting
            SettingsVehicleNotification.DTC -> vehicleSound.dtc = soundSetting
            SettingsVehicleNotification.RECALLS -> vehicleSound.recalls = soundSetting
            SettingsVehicleNotification.AIR_FILTER -> vehicleSound.airFilter = soundSetting
        }
    }
}
