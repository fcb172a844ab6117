/*
 * Adds or edits a geofence held by GeofenceEditPresenter, whose geofence is the one copy every
 * handler reads and changes. Two loaders feed it: the asset-device map supplies the vehicle
 * choices and, for a new geofence, seeds a default one, while the geofence loader fills an
 * existing geofence once. The name, location and delete dialogs answer through onActivityResult,
 * the vehicle and sound dialogs write back directly, and each change sets isChanged. Saving checks
 * the name and area, posts the geofence, and on success stores its sound and lets GeofenceActivity
 * choose where to go. Back first leaves map editing and then asks about unsaved changes.
 */
package io.moj.mobile.android.motion.ui.settings.geofence

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import io.moj.java.sdk.Resource
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.callback.SoundGeofenceStorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.GeofenceLoaderCallback
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.SoundSetting
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import io.moj.mobile.android.motion.ui.shared.NotificationSound
import io.moj.mobile.android.motion.ui.shared.addressPicker.LocationPickerDialogFragment
import io.moj.mobile.android.motion.util.GeofenceUtils
import io.moj.mobile.android.motion.util.NotificationUtils
import io.moj.mobile.module.utility.android.extension.getTAG
import java.lang.ref.WeakReference
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

/**
 * Adds a geofence or edits one: its name, the vehicles it watches, whether it alerts and with which
 * sound, and its area, moved and sized on the map ([StateGeofenceScreen.EDIT_MAP_STATE]) or placed
 * at an address found by search. Saving sends the geofence to the server and keeps the answer in
 * the database; its sound goes to the user's geofence sounds storage.
 */
class GeofenceAddEditFragment : BaseFragment(),
    GeofenceEditPresenter.OnSettingsChangedListener,
    GeofenceEditMapPresenter.GeofenceMapInteractionListener,
    GeofenceLoaderCallback.Listener,
    AssetDeviceMapLoaderCallbacks.Listener,
    DialogInterface.OnClickListener {

    /** What the screen shows: the details under a still map, or the map to move the geofence on. */
    enum class StateGeofenceScreen(val screenUIConfig: ScreenUIConfig) {
        /**
         * Details shown, map inactive, search hidden; an existing geofence opens in this state.
         */
        DEFAULT_GEOFENCE_STATE(ScreenUIConfig(detailViewVisibility = true, searchIconVisibility = false, activateMapToEdit = false)),
        /**
         * Details hidden, map editing and search on; a new geofence opens in this state, see
         * onCreate.
         */
        EDIT_MAP_STATE(ScreenUIConfig(detailViewVisibility = false, searchIconVisibility = true, activateMapToEdit = true))
    }

    class ScreenUIConfig(
        val detailViewVisibility: Boolean,
        val searchIconVisibility: Boolean,
        val activateMapToEdit: Boolean
    )

    private lateinit var presenter: GeofenceEditPresenter
    private var geofenceId: String? = null
    /**
     * Mirrored in the presenter by setState; the menu title and onBackPressed read this copy.
     */
    private var state = StateGeofenceScreen.DEFAULT_GEOFENCE_STATE
    /**
     * Set by every edit and cleared on save, delete or discard; while it is true, onBackPressed
     * asks before leaving.
     */
    private var isChanged = false
    /**
     * Guards the one-time fill of the screen; whichever of the two loader callbacks fills it first
     * sets it.
     */
    private var geofenceLoaded = false
    /**
     * The latest vehicles, needed by the apply-to dialog and when the geofence loads after them.
     */
    private var assetDeviceMap: AssetDeviceMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null id means a new geofence.
        geofenceId = arguments?.getString(ARG_GEOFENCE_ID)
        // A new geofence starts on the map, where the user places it.
        if (geofenceId == null) state = StateGeofenceScreen.EDIT_MAP_STATE
        // The menu holds the map toggle, save and delete.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_geofence_add_edit, container, false)
        // The state chosen in onCreate is passed in, so the first layout already matches adding or
        // editing.
        presenter = GeofenceEditPresenter(view, childFragmentManager, this, this, state)
        activity?.setTitle(if (geofenceId == null) R.string.geofences_add else R.string.geofences_title)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = requireContext()
        // The vehicle loader runs when adding too, because its first result is what builds the new
        // geofence.
        loaderManager.initLoader(LOADER_ID_ASSETS, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(context, this))
        val id = geofenceId
        if (id != null) {
            // Only an existing geofence is loaded; the two loader ids differ, so both run side by
            // side.
            loaderManager.initLoader(LOADER_ID_GEOFENCE, GeofenceLoaderCallback.newArguments(id), GeofenceLoaderCallback.newInstance(context, this))
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        presenter.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.onDestroyView()
    }

    // region Loaders

    override fun onGeofenceLoaded(geofence: Geofence?) {
        // Only the first load fills the screen, so a save in progress is not undone by a reload.
        if (geofenceLoaded || geofence == null) return
        geofenceLoaded = true
        // The geofence is given to the presenter before the vehicles are applied to it.
        presenter.updateGeofence(geofence)
        // If the vehicles arrived first they are applied again here; otherwise null is passed and
        // onAssetDeviceMapLoaded applies them when they come.
        presenter.updateAssets(assetDeviceMap?.assets)
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        this.assetDeviceMap = assetDeviceMap
        // For a new geofence only the first vehicle load builds the default geofence; later loads
        // just refresh the vehicles.
        if (geofenceId == null && !geofenceLoaded) {
            geofenceLoaded = true
            // The default geofence is built before the vehicles are applied to it.
            presenter.updateGeofence(newGeofence(assetDeviceMap))
        }
        presenter.updateAssets(assetDeviceMap?.assets)
    }

    /**
     * A new geofence: a circle around where the user is (or the first vehicle is), alerting on
     * entering and leaving.
     */
    private fun newGeofence(assetDeviceMap: AssetDeviceMap?): Geofence {
        // The last known user position; any null link in the chain gives null.
        val userLocation = getApp()?.getKoin()?.rootScope?.get<GoogleApiClientHelper>()?.getLastUserLatLng()
        // Fallback order: the user's position, then the first vehicle that has a location, then
        // 0,0 when neither is known.
        val center = userLocation
            ?: assetDeviceMap?.assets?.firstNotNullOfOrNull { it.location?.toLatLng() }
            ?: LatLng(0.0, 0.0)
        return Geofence().apply {
            region = Geofence.Region().apply {
                lat = center.latitude
                lng = center.longitude
                // Half the mid radius resource, so a resource value of 400 would give a 200 m
                // circle.
                radius = resources.getInteger(R.integer.geofence_mid_radius_meters).toFloat() / 2
            }
            notification = Geofence.Notification().apply {
                onEnter = true
                onExit = true
                sound = NotificationSound.DEFAULT.key
            }
        }
    }

    // endregion

    // region Presenter

    override fun onGeofenceChanged() {
        // Any change the presenter reports marks the screen as changed.
        isChanged = true
    }

    override fun onNameChanged(name: String?) {
        val context = context ?: return
        // The entered name comes back in onActivityResult under REQUEST_CODE_NAME.
        EditTextDialogFragment.Builder(context)
            .title(R.string.geofence_name_title)
            .text(name ?: "")
            .positiveButton(R.string.save)
            .negativeButton(R.string.cancel)
            .target(this, REQUEST_CODE_NAME)
            .show(requireFragmentManager(), EditTextDialogFragment.TAG)
    }

    override fun onApplyToClicked() {
        val context = context ?: return
        // With no vehicles loaded there is nothing to choose from, so the tap does nothing.
        val assets = assetDeviceMap?.assets ?: return
        // A vehicle with no usable name gets a blank label, so the labels keep the same positions
        // as assets.
        val names = assets.map { io.moj.mobile.android.motion.util.AssetDeviceUtils.normalizeAssetName(context, it) ?: "" }
        val selected = presenter.geofence.assetIds ?: emptyList<String>()
        // checked shares its positions with assets and names; the ticks write into it, and only OK
        // copies it to the geofence, so Cancel changes nothing.
        val checked = BooleanArray(assets.size) { assets[it].id in selected }
        AlertDialog.Builder(context)
            .setTitle(R.string.geofence_apply_to)
            .setMultiChoiceItems(names.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.ok) { _, _ ->
                presenter.geofence.assetIds = assets.filterIndexed { index, _ -> checked[index] }.mapNotNull { it.id }
                presenter.updateSelectedAssetNames()
                isChanged = true
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onLocationPickerClicked(centerLocation: LatLng) {
        val userLocation = getApp()?.getKoin()?.rootScope?.get<GoogleApiClientHelper>()?.getLastUserLatLng()
        // The picker is centred on the geofence's current centre; the chosen place comes back in
        // onActivityResult under REQUEST_CODE_LOCATION.
        val picker = LocationPickerDialogFragment.newInstance(userLocation, null, centerLocation, null, false)
        picker.setTargetFragment(this, REQUEST_CODE_LOCATION)
        picker.show(requireFragmentManager(), LocationPickerDialogFragment.TAG)
    }

    override fun onNotificationSoundClicked() {
        val context = context ?: return
        val sounds = NotificationSound.values()
        // A missing or unknown key falls back to the default sound, which is then shown as
        // selected.
        val current = NotificationSound.fromKey(presenter.geofence.notification?.sound, NotificationSound.DEFAULT)
        AlertDialog.Builder(context)
            .setTitle(R.string.geofence_sound_title)
            .setSingleChoiceItems(sounds.map { getString(it.nameResId) }.toTypedArray(), sounds.indexOf(current)) { dialog, which ->
                val geofence = presenter.geofence
                (geofence.notification ?: Geofence.Notification().also { geofence.notification = it }).sound = sounds[which].key
                // Picking a sound applies it at once and closes the dialog; there is no OK step.
                presenter.updateGeofence(geofence)
                isChanged = true
                dialog.dismiss()
            }
            .show()
    }

    override fun onAlertChanged(enabled: Boolean) {
        isChanged = true
    }

    override fun onMapInteractionStarted() {
        // The user is placing the geofence: what it was placed by search no longer describes it.
        presenter.geofence.description = null
    }

    // endregion

    // region Menu

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_geofence_edit, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The same item enters map editing or ends it, so its title follows the state.
        menu.findItem(R.id.action_geofence_edit_map)?.setTitle(
            if (state == StateGeofenceScreen.EDIT_MAP_STATE) R.string.geofence_edit_done else R.string.geofence_edit_on_map
        )
        // Only an existing geofence can be deleted.
        menu.findItem(R.id.action_geofence_delete)?.isVisible = geofenceId != null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_geofence_edit_map -> {
                // Toggles between the two states.
                setState(if (state == StateGeofenceScreen.EDIT_MAP_STATE) StateGeofenceScreen.DEFAULT_GEOFENCE_STATE else StateGeofenceScreen.EDIT_MAP_STATE)
                return true
            }
            R.id.action_geofence_save -> {
                save()
                return true
            }
            R.id.action_geofence_delete -> {
                confirmDelete()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps both copies of the state in step, gives the map presenter the edited geofence for the
     * new mode, and rebuilds the menu so the toggle's title changes.
     */
    private fun setState(newState: StateGeofenceScreen) {
        state = newState
        presenter.setState(newState)
        presenter.mapPresenter.setGeofence(presenter.geofence)
        activity?.invalidateOptionsMenu()
    }

    // endregion

    // region Save and delete

    private fun save() {
        val geofence = presenter.geofence
        when {
            // The name is checked before the area, so a geofence lacking both reports only the
            // missing name.
            geofence.name.isNullOrBlank() -> {
                dialogHelper?.showErrorMessageDialog(R.string.geofence_name_title, getString(R.string.geofence_error_no_name), true)
                return
            }
            // A geofence whose centre cannot be found has no area to save.
            GeofenceUtils.getCenter(geofence) == null -> {
                dialogHelper?.showErrorMessageDialog(R.string.geofence_name_title, getString(R.string.geofence_error_no_area), true)
                return
            }
        }
        // Goes through syncData with a request code, so the retry in the error dialogs can repeat
        // the same save.
        syncData(REQUEST_CODE_API_SAVE)
    }

    private fun confirmDelete() {
        val context = context ?: return
        // The answer comes back in onActivityResult under REQUEST_CODE_DELETE; only OK starts the
        // delete.
        AlertDialogFragment.Builder(context)
            .title(R.string.geofence_delete_dialog_title, presenter.geofence.name ?: "")
            .message(R.string.geofence_delete_dialog_message)
            .positiveButton(R.string.geofence_delete)
            .negativeButton(R.string.cancel)
            .target(this, REQUEST_CODE_DELETE)
            .show(fragmentManager, TAG_DIALOG_DELETE)
    }

    override fun syncData(requestCode: Int) {
        // Without the API client nothing is sent and no progress is shown.
        val api = getKoin().get<MojioClient>().motionApi ?: return
        when (requestCode) {
            REQUEST_CODE_API_SAVE -> {
                dialogHelper?.showProgress(R.string.geofence_saving)
                val geofence = Geofence(presenter.geofence)
                val id = geofence.id
                // The geofence's id chooses between create and update; a new geofence has none
                // until the server returns it.
                val call = if (id == null) api.createGeofence(geofence) else api.updateGeofence(id, geofence)
                call.enqueue(DataPersistingCallback.wrap(getApp(), SaveGeofenceCallback(this)))
            }
            REQUEST_CODE_API_DELETE -> {
                // Delete only applies to a geofence that was opened by id.
                val id = geofenceId ?: return
                dialogHelper?.showProgress(R.string.geofence_deleting)
                api.deleteGeofence(id).enqueue(DeleteGeofenceCallback(this))
            }
            else -> super.syncData(requestCode)
        }
    }

    private fun onGeofenceSaved(saved: Geofence) {
        dialogHelper?.dismissProgress()
        // Cleared so that leaving afterwards does not ask about unsaved changes.
        isChanged = false
        // The sound is stored only after saving, because its key is the id the server returned.
        saveSound(saved)
        (activity as? GeofenceActivity)?.onGeofenceSaved()
    }

    /** The geofence's sound joins the user's geofence sounds, stored under its Id. */
    private fun saveSound(saved: Geofence) {
        // Each missing piece (context, app, returned id, user) silently skips the sound; the
        // geofence itself is already saved.
        val context = context ?: return
        val app = getApp() ?: return
        val id = saved.id ?: return
        val userId = Preference.PRIMARY_USER.getValue(context) ?: return
        val gson = getKoin().get<Gson>()
        // The stored sounds of all geofences are read, this geofence's entry is added or replaced,
        // and the whole map is written back, so the other geofences keep their sounds.
        val sounds = NotificationUtils.getGeofenceSoundMap(gson, Preference.SOUND_GEOFENCE_SETTINGS.getValue(context) ?: "")
        // The sound is read from the edited geofence in the presenter, not from the server's
        // answer.
        val sound = NotificationSound.fromKey(presenter.geofence.notification?.sound, NotificationSound.DEFAULT)
        sounds[id] = SoundSetting().apply {
            notificationSound = sound
            // useDefault is true only for the default sound.
            useDefault = sound == NotificationSound.DEFAULT
        }
        // The whole map is sent as JSON under STORAGE_GEOFENCE_SOUNDS in the user's storage.
        getKoin().get<MojioClient>().storage()
            .updateStorage(Resource.USER.path, userId, STORAGE_GEOFENCE_SOUNDS, gson.toJson(sounds))
            .enqueue(SoundGeofenceStorageUpdateDataPersistingCallback(app, STORAGE_GEOFENCE_SOUNDS, IgnoredStorageCallback(this)))
    }

    private fun onGeofenceDeleted() {
        dialogHelper?.dismissProgress()
        isChanged = false
        (activity as? GeofenceActivity)?.onGeofenceDeleted()
    }

    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_NAME -> if (resultCode == Activity.RESULT_OK) {
                val name = data?.getStringExtra("RESULT_TEXT")?.trim()
                // A name that is empty after trimming is ignored and the old name stays.
                if (!name.isNullOrEmpty()) {
                    presenter.geofence.name = name
                    presenter.updateGeofence(presenter.geofence)
                    isChanged = true
                }
            }
            REQUEST_CODE_LOCATION -> if (resultCode == Activity.RESULT_OK) {
                // Without a picked location nothing changes.
                val location = LocationPickerDialogFragment.getLocationFromResultBundle(data) ?: return
                val geofence = presenter.geofence
                // The centre is read before region.lat and region.lng are moved, because the
                // polygon shift is measured from it.
                val center = GeofenceUtils.getCenter(geofence)
                val region = geofence.region ?: Geofence.Region().also { geofence.region = it }
                if (center != null) {
                    // Every polygon corner moves by the same offset as the centre; e.g. a centre
                    // going from latitude 49.0 to 49.5 adds 0.5 to each corner's latitude.
                    region.polygon = region.polygon?.map {
                        io.moj.mobile.android.motion.data.model.MojioLatLng(
                            it.lat + location.latitude - center.latitude,
                            it.lng + location.longitude - center.longitude
                        )
                    }
                }
                region.lat = location.latitude
                region.lng = location.longitude
                // The picked address becomes the description until the user next moves the
                // geofence on the map.
                geofence.description = LocationPickerDialogFragment.getAddressFromResultBundle(data)
                presenter.updateGeofence(geofence)
                isChanged = true
            }
            // Delete starts only after the confirmation dialog returns OK.
            REQUEST_CODE_DELETE -> if (resultCode == Activity.RESULT_OK) syncData(REQUEST_CODE_API_DELETE)
        }
    }

    override fun onBackPressed(): Boolean {
        // Only an existing geofence returns to its details here; a new geofence in map mode goes
        // on to the unsaved-changes check.
        if (state == StateGeofenceScreen.EDIT_MAP_STATE && geofenceId != null) {
            setState(StateGeofenceScreen.DEFAULT_GEOFENCE_STATE)
            return true
        }
        if (isChanged) {
            // Without a context, back goes ahead without asking.
            val context = context ?: return super.onBackPressed()
            val dialog = AlertDialogFragment.Builder(context)
                .title(R.string.settings_geofences_unsaved_changes_title)
                .message(R.string.geofence_unsaved_changes_message)
                .positiveButton(R.string.save)
                .negativeButton(R.string.discard)
                .neutralButton(R.string.cancel)
                .build()
            // The three buttons are handled in onClick below.
            dialog.setOnClickListener(this)
            dialogHelper?.show(dialog)
            return true
        }
        return super.onBackPressed()
    }

    /** The unsaved changes dialog: save, discard (and leave), or stay. */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            // Saving may stop at validation, which leaves the user on the screen.
            DialogInterface.BUTTON_POSITIVE -> save()
            DialogInterface.BUTTON_NEGATIVE -> {
                // Cleared first, so this fragment's own check no longer stops the back press asked
                // of the activity.
                isChanged = false
                activity?.onBackPressed()
            }
        }
    }

    /**
     * The fragment is held weakly, so an answer arriving after it is gone is dropped.
     */
    private class SaveGeofenceCallback(parent: GeofenceAddEditFragment) : LoggingCallback<Geofence>(parent.context, parent.getTAG()) {

        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<Geofence>, response: Response<Geofence>) {
            val parent = parentRef.get() ?: return
            val saved = response.body()
            // Success also needs a body, because onGeofenceSaved reads the returned id.
            if (response.isSuccessful && saved != null) {
                parent.onGeofenceSaved(saved)
            } else {
                parent.dialogHelper?.dismissProgress()
                // A conflict gets the duplicate-name message with no retry; any other failure
                // offers a retry that runs syncData again.
                if (response.code() == HTTP_CONFLICT) {
                    parent.dialogHelper?.showErrorMessageDialog(R.string.dialog_title_network_error,
                        parent.getString(R.string.geofence_error_duplicate_name_body), true)
                } else {
                    parent.dialogHelper?.showRetryError(true, REQUEST_CODE_API_SAVE)
                }
            }
        }

        override fun onCallbackFailure(call: Call<Geofence>, t: Throwable) {
            val parent = parentRef.get() ?: return
            parent.dialogHelper?.dismissProgress()
            // A failed request offers a retry of the same save.
            parent.dialogHelper?.showNetworkError(true, REQUEST_CODE_API_SAVE)
        }
    }

    private class DeleteGeofenceCallback(parent: GeofenceAddEditFragment) : LoggingCallback<MessageResponse>(parent.context, parent.getTAG()) {

        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
            val parent = parentRef.get() ?: return
            // A 404 counts as deleted, since the geofence is no longer on the server either way.
            if (response.isSuccessful || response.code() == HTTP_NOT_FOUND) {
                parent.onGeofenceDeleted()
            } else {
                parent.dialogHelper?.dismissProgress()
                parent.dialogHelper?.showRetryError(true, REQUEST_CODE_API_DELETE)
            }
        }

        override fun onCallbackFailure(call: Call<MessageResponse>, t: Throwable) {
            val parent = parentRef.get() ?: return
            parent.dialogHelper?.dismissProgress()
            parent.dialogHelper?.showNetworkError(true, REQUEST_CODE_API_DELETE)
        }
    }

    /** The sound is kept locally by the persisting callback; a failed upload is tried at the next save. */
    private class IgnoredStorageCallback(parent: GeofenceAddEditFragment) : LoggingCallback<String>(parent.context, parent.getTAG()) {
        /**
         * Both results are ignored on purpose.
         */
        override fun onCallbackResponse(call: Call<String>, response: Response<String>) {}
        override fun onCallbackFailure(call: Call<String>, t: Throwable) {}
    }

    companion object {
        private const val ARG_GEOFENCE_ID = "ARG_GEOFENCE_ID"

        /** The user storage key of the geofence sounds, by geofence Id. */
        const val STORAGE_GEOFENCE_SOUNDS = "Motion.Sound.Geofences"

        /**
         * Loader ids; they differ so both loaders can run at once.
         */
        private const val LOADER_ID_GEOFENCE = 0
        private const val LOADER_ID_ASSETS = 1

        /**
         * The first two codes go to syncData, the next three to onActivityResult; all five must
         * stay distinct.
         */
        private const val REQUEST_CODE_API_SAVE = 0
        private const val REQUEST_CODE_API_DELETE = 1
        private const val REQUEST_CODE_NAME = 2
        private const val REQUEST_CODE_LOCATION = 3
        private const val REQUEST_CODE_DELETE = 4
        private const val TAG_DIALOG_DELETE = "TAG_DIALOG_DELETE"

        /**
         * A 409 on save is shown as a duplicate name.
         */
        private const val HTTP_CONFLICT = 409
        private const val HTTP_NOT_FOUND = 404

        /** [geofenceId] null adds a new geofence. */
        fun newInstance(geofenceId: String?): GeofenceAddEditFragment = GeofenceAddEditFragment().apply {
            // A null id is stored too, and onCreate reads it back as null, meaning add.
            arguments = Bundle().apply { putString(ARG_GEOFENCE_ID, geofenceId) }
        }
    }
}
