/*
 * Shows one vehicle's profile and lets the user edit it, remove it, or open a merge for it.
 * CarProfileEditPresenter draws the view and asks this fragment to open edit dialogs. Those
 * dialogs report back through onActivityResult. A name, plate, VIN or odometer edit becomes a
 * one-field Vehicle in vehicleToSave and is sent through syncData. A colour or style choice is
 * written into the user's "Motion.Vehicles" storage entry instead. Removal is a chain: refetch the
 * vehicle, confirm, delete, reload the vehicle list, then finish the activity.
 * onAssetDeviceMapLoaded must set selectedVehicle before VIN details load and before any action
 * that reads it.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.MenuRes

import com.google.gson.Gson

import io.moj.java.sdk.Query
import io.moj.java.sdk.Resource
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.java.sdk.model.values.Odometer
import io.moj.java.sdk.model.values.VinDetails
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.GetVehiclesDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.GetVinDetailsCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.callback.SaveImageCallback
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.UpdateVehicleCallback
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.ModelStateError
import io.moj.mobile.android.motion.data.model.values.Image
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.data.util.VehiclesStorageUtils
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import io.moj.mobile.android.motion.ui.widget.EnterVinDialog
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.ErrorUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.image.lruCache.ImageCacheIdentifier
import io.moj.mobile.module.utility.android.image.lruCache.ImageCacheWorker

import java.lang.ref.WeakReference
import java.net.HttpURLConnection

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * Profile screen for one vehicle. It serves as the presenter's listener and as the listener for
 * the image-save, vehicle-update and VIN-details callbacks. Each network reply either updates the
 * presenter or shows a dialog through dialogHelper.
 */
class CarProfileFragment : CarFragment(), CarProfileEditPresenter.Listener,
        SaveImageCallback.Listener, UpdateVehicleCallback.Listener, GetVinDetailsCallback.Listener
{
    companion object
    {
        // Sync ids for syncData. They are only compared against other syncData ids and never
        // against onActivityResult codes, so they only need to be distinct within syncData.
        const val REQUEST_ID_SAVE_IMAGE = 3
        const val REQUEST_ID_UPDATE_VEHICLE = 4

        // Target request codes for the colour picker and the car style picker. Their results come
        // back to onActivityResult, where both lead to updateVehicleStorage.
        private const val REQUEST_CODE_PIN_COLOR = 1
        private const val REQUEST_CODE_CAR_STYLE = 2

        // Fragment tag under which the map-limit alert is shown in onGetVehicleStorageSuccess.
        private const val TAG_ALERT_DIALOG_MAP_LIMIT = "TAG_ALERT_DIALOG_MAP_LIMIT"

        // isScrollToBottom defaults to false. The bundle keys are read back in onCreateView, not
        // in onCreate.
        fun newInstance(vehicleId: String, isScrollToBottom: Boolean = false): CarProfileFragment = CarProfileFragment().apply {
            arguments = newArguments(vehicleId, isScrollToBottom)
        }

        // Uses the same keys that onCreateView reads, so a host that builds the bundle here gets
        // the same behaviour as newInstance.
        fun newArguments(vehicleId: String, isScrollToBottom: Boolean) = Bundle().apply {
            putString(ARG_VEHICLE_ID, vehicleId)
            putBoolean(ARG_IS_SCROLL_TO_BOTTOM, isScrollToBottom)
        }

        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_IS_SCROLL_TO_BOTTOM = "ARG_IS_SCROLL_TO_BOTTOM"
        private const val ARG_MOJIO_ID = "ARG_MOJIO_ID"

        // Target request codes that dialogs return through onActivityResult. Every value compared
        // there must differ from the others in that `when`, or two dialogs' results would run the
        // same branch.
        private const val REQUEST_CODE_DATE_ADDED = 3
        private const val REQUEST_CODE_EDIT_LICENSE_PLATE = 4
        private const val REQUEST_CODE_EDIT_VIN = 5
        private const val REQUEST_CODE_EDIT_ODOMETER = 6
        private const val REQUEST_CODE_NEW_PHOTO = 7
        private const val REQUEST_CODE_MAX_MAP_LIMIT_REACHED = 8
        private const val REQUEST_CODE_REMOVE_CAR = 9

        private const val REQUEST_CODE_CAMERA_PERMISSION = 10

        private const val REQUEST_CODE_CAMERA_PHOTO = 11
        private const val REQUEST_CODE_PICK_IMAGE = 12
        private const val REQUEST_CODE_PHOTO_EDIT = 13
        private const val REQUEST_CODE_EDIT_CAR_NAME = 14

        private const val REQUEST_CODE_UNSAVED_CHANGES = 15

        // Request ids for the save, post-delete reload and VIN-details branches of syncData.
        private const val REQUEST_CODE_API_SAVE_VEHICLE = 17
        private const val REQUEST_CODE_API_VEHICLE_DELETED = 18
        private const val RC_API_GET_VEHICLE_VIN_DETAILS = 19

        // Nickname input capitalises the first letter of each sentence. Licence plate input
        // capitalises every character. Odometer input is a plain number class without the decimal
        // or signed flags, so it accepts whole, unsigned numbers only.
        private const val INPUT_TYPE_NICKNAME = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        private const val INPUT_TYPE_LICENSE_PLATE = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        private const val INPUT_TYPE_ODOMETER = InputType.TYPE_CLASS_NUMBER

        private const val TAG_DIALOG_UNSAVED_CHANGES = "TAG_DIALOG_UNSAVED_CHANGES"
        private const val TAG_DIALOG_NO_VIN = "TAG_DIALOG_NO_VIN"

        internal val TAG: String = CarProfileFragment::class.java.simpleName
    }

    // Created on first access. If context is null at that moment, lazy caches the null, and cache
    // pause, destroy and prefix removal are skipped for the rest of the fragment's life.
    private val imageCacheWorker by lazy { context?.let { context -> ImageCacheWorker(context) } }

    // Assigned in onCreateView. Any use before a view exists, such as a menu tap or a callback,
    // throws UninitializedPropertyAccessException.
    private lateinit var carProfileEditPresenter: CarProfileEditPresenter
    // Passed to the presenter's scrollToBottom once VIN details finish loading, whether they
    // succeed or fail.
    private var isScrollToBottom = false
    // Set from the arguments and cleared in onVehicleDeleted. Once it is null, the VIN-details
    // branch of syncData sends nothing, and onAssetDeviceMapLoaded looks up a null id.
    private var vehicleId: String? = null

    private var editedBitmap: Bitmap? = null

    // Holds a fresh Vehicle with only the edited field set. The save branch of syncData sends it
    // and does nothing while it is null. The field is not cleared after sending, so another save
    // sync resends the last edit.
    private var vehicleToSave: Vehicle? = null

    // Filled from a successful image save response.
    private var savedImageId: String? = null

    // Read only in onCreateOptionsMenu, so a change takes effect only after invalidateOptionsMenu.
    // It is switched to menu_car_remove when the account has exactly one asset.
    @MenuRes
    private var menuResourceId: Int = R.menu.menu_car_profile

    override fun getBackTappedEvent(): Event = Event.HOME_SCREEN_EDIT_CAR_DEVICE_BACK_TAPPED

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_car_profile, container, false)

        // Arguments are read each time the view is created. A missing scroll flag reads as false.
        vehicleId = arguments?.getString(ARG_VEHICLE_ID)
        isScrollToBottom = arguments?.getBoolean(ARG_IS_SCROLL_TO_BOTTOM) ?: false
        // A new presenter is bound to each inflated view, so a recreated view starts with fresh
        // presenter state. Its UnitConversionManager comes from Koin's root scope.
        carProfileEditPresenter =
                CarProfileEditPresenter(
                        view, this,
                        getKoin().rootScope.get<UnitConversionManager>(UnitConversionManager::class, null, null)
                )

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // Tracked on every view creation, including after returning from the back stack.
        trackEvent(Event.EDIT_CAR_SCREEN)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        inflater.inflate(menuResourceId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            // Returns true to consume the tap. The id is read from the vehicle held by the
            // presenter, which onAssetDeviceMapLoaded supplies through setVehicleData.
            R.id.merge_car ->
            {
                trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_MERGE_DUPLICATE_CAR_TAPPED)
                mergeCar(carProfileEditPresenter.vehicle.vehicle.id)
                return true
            }
            // Unlike merge, this branch does not return, so after the refresh starts the item is
            // still passed to super.onOptionsItemSelected.
            R.id.remove_car ->
            {
                trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_REMOVE_CAR_TAPPED)
                removeCar(carProfileEditPresenter.vehicle.vehicle.id)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause()
    {
        super.onPause()
        // If the cache worker has not been created yet, this access creates it.
        imageCacheWorker?.onPause()
    }

    override fun onResume()
    {
        super.onResume()
        // context!! throws if the fragment is detached. The title is set again on every resume.
        setTitle(context!!.getString(R.string.car_profile_title))
        // Re-reads the stored image URL on every resume, so an image changed while this fragment
        // was paused, for example through editImage, is shown on return.
        val img = VehiclesStorage.getVehicle(vehicleId)?.vehicleImage?.url
        carProfileEditPresenter.setVehicleImage(img)
    }

    override fun onDestroy()
    {
        super.onDestroy()
        imageCacheWorker?.onDestroy()
    }

    // Both the success and error paths call scrollToBottom, so the requested scroll happens even
    // when VIN details cannot load.
    override fun onApiGetVinDetailsSuccess(vinDetails: VinDetails?)
    {
        carProfileEditPresenter.onDetailsLoaded(vinDetails)
        carProfileEditPresenter.scrollToBottom(isScrollToBottom)
    }

    override fun onApiGetVinDetailsError(call: Call<VinDetails>?, response: Response<VinDetails>?)
    {
        carProfileEditPresenter.scrollToBottom(isScrollToBottom)
    }

    // Only tracks and hides progress. The presenter was already told about the edited field before
    // the request was sent.
    override fun onApiUpdateVehicleSuccess(vehicle: Vehicle?)
    {
        trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_SAVE_SUCCESS)
        dialogHelper?.dismissProgress()
    }

    override fun onApiUpdateVehicleError(call: Call<Vehicle>?, response: Response<Vehicle>?)
    {
        dialogHelper?.dismissProgress()
        trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_SAVE_FAILED)

        var errorMessage: String? = null
        try
        {
            // Any exception is caught. When parsing fails, the error is logged and no message
            // dialog is shown beyond the dismissed progress.
            val messageResponse = getKoin().rootScope.get<Gson>(Gson::class, null, null)
                    .fromJson(response!!.errorBody()!!.string(), MessageResponse::class.java)
            // Turns the server's error body into a localised message. Any exception here,
            // including an empty model state, is caught below.
            errorMessage = messageResponse?.toValidatedString()
        }
        catch (e: Exception)
        {
            Log.e(this.TAG, "Error parsing error response", e)
        }

        // A dialog appears only when parsing produced a message. Otherwise the user sees no error
        // beyond the progress closing.
        if (errorMessage != null)
        {
            dialogHelper?.showErrorMessageDialog(R.string.dialog_network_error_title, errorMessage, true)
        }
    }

    // Chooses the error from the model state and falls back to the plain message, both when the
    // model state is null and when it maps to no known error. For example, an exact-length error
    // with key "request.Vin" and first message "wrong length" is formatted with "Vin" and "wrong
    // length". Every other known error uses its resource without arguments. No match gives
    // error_unknown.
    private fun MessageResponse.toValidatedString(): String
    {
        val modelError = modelState?.let { ModelStateError.fromModelState(it) } ?: ModelStateError.fromError(message)

        if (modelError != null)
        {
            // The formatted path needs the model state map, so EXACT_LENGTH found only through the
            // message falls through to the plain resource.
            val exactLengthError = modelError.takeIf { it == ModelStateError.EXACT_LENGTH && modelState != null }
            if (exactLengthError != null)
            {
                var modelStateMessage: String? = null

                // first() throws NoSuchElementException on an empty map or empty list. The
                // caller's catch turns that into no dialog.
                modelState
                        ?.values?.first()
                        ?.first()
                        ?.let { modelStateMessage = it }

                // The key's "request." prefix is stripped, so the field name appears as the user
                // would see it.
                var modelStateParams = modelState?.keys?.first()?.toString()
                modelStateParams = modelStateParams?.removePrefix("request.")

                return getString(exactLengthError.resId, modelStateParams, modelStateMessage)
            }
        }
        return getString(modelError?.resId ?: R.string.error_unknown)
    }

    // Hard cast: the host activity must be a CarActivity, or this throws ClassCastException.
    private fun mergeCar(vehicleId: String)
    {
        (activity as CarActivity).onMergeVehicleSelected(vehicleId)
    }

    // Refreshes the vehicle before asking for confirmation, so the plugged-in check in
    // onVehicleRefreshedForDeletion runs after fresh data. The progress shown here is dismissed by
    // every outcome of GetVehicleForDeletionCallback while the fragment is alive.
    private fun removeCar(vehicleId: String)
    {
        dialogHelper?.showProgress(R.string.refreshing)
        getKoin().rootScope.get<MojioClient>(MojioClient::class, null, null).rest()
                .getVehicle(vehicleId)
                .enqueue(DataPersistingCallback.wrap(app!!, GetVehicleForDeletionCallback(this)))
    }

    // The state is taken from selectedVehicle, not from the fetched response body, and the dialog
    // is skipped entirely when context is null.
    private fun onVehicleRefreshedForDeletion()
    {
        dialogHelper?.dismissProgress()

        context?.let { context ->

            val state = VehicleState.fromVehicle(context, selectedVehicle.vehicle)

            // An online vehicle that has a mojioId gets an information dialog with no target, so
            // dismissing it deletes nothing. Only the other branch targets
            // REQUEST_CODE_REMOVE_CAR, whose OK starts the delete in onActivityResult.
            val dialog =
                    if (!VehicleUtils.isOfflineState(state) && selectedVehicle.vehicle.mojioId != null)
                    {
                        trackEvent(Event.HOME_SCREEN_REMOVE_CAR_DEVICE_CURRENTLY_PLUGGED_IN)

                        AlertDialogFragment.Builder(context)
                                .title(R.string.car_profile_dialog_title_remove_car_active)
                                .message(R.string.car_profile_dialog_message_remove_car_active)
                                .positiveButton(R.string.car_profile_dialog_button_positive_remove_car_active)
                                .build()
                    }
                    else
                    {
                        AlertDialogFragment.Builder(context)
                                .title(
                                        R.string.car_profile_dialog_title_remove_car,
                                        VehicleUtils.normalizeVehicleName(context, selectedVehicle.vehicle)
                                )
                                .message(R.string.car_profile_dialog_message_remove_car)
                                .positiveButton(R.string.car_profile_dialog_button_positive)
                                .negativeButton(R.string.car_profile_dialog_button_negative)
                                .target(this, REQUEST_CODE_REMOVE_CAR)
                                .build()
                    }

            dialogHelper?.show(dialog)
        }
    }

    // vehicleId is cleared before the list reload, so later VIN syncs are skipped and the deleted
    // vehicle is no longer looked up.
    private fun onVehicleDeleted()
    {
        trackEvent(Event.HOME_SCREEN_REMOVE_CAR_SUCCESS)
        vehicleId = null
        syncData(REQUEST_CODE_API_VEHICLE_DELETED)
    }

    // Runs after the post-delete list reload returns any HTTP response, successful or not, and
    // closes the whole activity.
    private fun onVehiclesRefreshedAfterDeletion()
    {
        exit()
    }

    override fun syncData(requestCode: Int)
    {
        // Every branch needs context or resources, so a detached fragment syncs nothing.
        if (context == null) return
        when (requestCode)
        {
            REQUEST_CODE_API_SAVE_VEHICLE ->
            {
                // Shows saving progress and sends only the fields set on vehicleToSave, using the
                // id of selectedVehicle. This fragment receives the result through
                // UpdateVehicleCallback.
                vehicleToSave?.let { vehicleToSave ->
                    dialogHelper?.showProgress(R.string.saving)
                    getKoin().rootScope.get<MojioClient>(MojioClient::class, null, null).rest()
                            ?.updateVehicle(selectedVehicle.vehicle.id, vehicleToSave)
                            ?.enqueue(DataPersistingCallback.wrap(app, UpdateVehicleCallback(this, requestCode, false)))
                }
            }
            REQUEST_CODE_API_VEHICLE_DELETED ->
            {
                // Reloads at most the resource-defined number of vehicles.
                // GetVehiclesAfterDeletionCallback then exits the screen.
                val query = Query().top(resources.getInteger(R.integer.vehicles_to_sync))
                getKoin().rootScope.get<MojioClient>(MojioClient::class, null, null).rest()
                        ?.getVehicles(query)
                        ?.enqueue(GetVehiclesDataPersistingCallback(context, app!!, GetVehiclesAfterDeletionCallback(this)))
            }
            RC_API_GET_VEHICLE_VIN_DETAILS ->
            {
                // VIN details are requested only while vehicleId is set, which stops after a
                // deletion.
                vehicleId?.let { vehicleId ->
                    getKoin().rootScope.get<MojioClient>(MojioClient::class, null, null).rest()
                            ?.getVehicleVinDetails(vehicleId)
                            ?.enqueue(DataPersistingCallback.wrap(app, GetVinDetailsCallback(this, requestCode)))
                }
            }
            REQUEST_ID_SAVE_IMAGE -> TODO("not implemented") //  Not supported yet
            REQUEST_ID_UPDATE_VEHICLE -> TODO("not implemented") // Not supported yet
        }
    }

    override fun onApiSaveImageSuccess(image: Image?)
    {
        // Keeps the new image's id, or null if the response carried no image.
        savedImageId = image?.id
        syncData(REQUEST_ID_UPDATE_VEHICLE)
    }

    override fun onApiSaveImageError(call: Call<Image>?, response: Response<Image>?)
    {
        dialogHelper?.dismissProgress()
        // TODO: show proper localized error dialog
        Toast.makeText(context, "Error saving image. Error code: ${response!!.code()}", Toast.LENGTH_SHORT).show()
    }

    // Copies the chosen icon and colour into this vehicle's entry in VehiclesStorage, creating a
    // keyed entry if none exists. It then serialises the whole container with Gson and uploads it
    // under "Motion.Vehicles" for the primary user. decoration, model and color must be non-null
    // or the !! calls throw. Progress is dismissed by UpdateVehicleStorageCallback.
    override fun updateVehicleStorage(decoratedVehicle: DecoratedVehicle)
    {
        dialogHelper?.showProgress(R.string.saving)

        val storage = VehiclesStorage
        val vehicle = storage.getVehicle(decoratedVehicle.vehicle.id)
                ?: VehiclesStorage.Vehicle()
                        .apply { vehicleId = decoratedVehicle.vehicle.id }
        vehicle.icon = decoratedVehicle.decoration!!.model!!.storageKey
        vehicle.color = decoratedVehicle.decoration!!.color!!.key

        storage.addVehicle(vehicle)
        val userId = Preference.PRIMARY_USER.getValue(context!!)
        val data = getKoin().rootScope.get<Gson>(Gson::class, null, null).toJson(storage.container)
        // Guards the !! on vehicleId below. Only identifiers that are both hasBrandedMaker and
        // usedForVehicle are cleared, each by the prefix vehicle id plus its key.
        if (vehicle.vehicleId != null)
        {
            // Drop cached vehicle images so the new appearance gets rendered
            ImageCacheIdentifier.values()
                    .filter { it.hasBrandedMaker and it.usedForVehicle }
                    .forEach { imageCacheWorker?.removeImagesForPrefix(vehicle.vehicleId!! + it.key) }
        }

        getKoin().rootScope.get<MojioClient>(MojioClient::class, null, null).storage()
                .updateStorage(Resource.USER.path, userId, "Motion.Vehicles", data)
                .enqueue(StorageUpdateDataPersistingCallback(app!!, "Motion.Vehicles", UpdateVehicleStorageCallback(this)))
    }

    override fun showPhotoOptions(requestCode: Int)
    {
        Toast.makeText(context, "to be implemented", Toast.LENGTH_SHORT).show()
    }

    // autoDismiss(false) keeps the dialog open after Save, so the onActivityResult branches for
    // name, plate and odometer dismiss it by EditTextDialogFragment.TAG. optionalPlaceHolder is
    // passed as the title's format argument. Results return to this fragment under requestCode.
    private fun showEditDialog(requestCode: Int, titleResId: Int, text: String, inputType: Int, maxInputLength: Int = 0, optionalPlaceHolder: String? = null)
    {
        EditTextDialogFragment.Builder(context!!)
                .title(titleResId, optionalPlaceHolder)
                .text(text)
                .positiveButton(R.string.save)
                .negativeButton(R.string.cancel)
                .autoDismiss(false)
                .inputType(inputType)
                .target(this, requestCode)
                .maxInputLength(maxInputLength)
                .show(fragmentManager!!, EditTextDialogFragment.TAG)
    }

    override fun showEditCarNameDialog(name: String)
    {
        trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_CAR_NAME_TAPPED)
        showEditDialog(REQUEST_CODE_EDIT_CAR_NAME, R.string.car_profile_car_name_edit_dialog_title, name, INPUT_TYPE_NICKNAME)
    }

    // The title argument is the label of the user's distance unit. The stored odometer is
    // converted to that unit and rounded, so 12345.6 shows as "12346". A null odometer shows an
    // empty field. Input is capped at 10 characters.
    override fun showEditOdometerDialog(odometer: Odometer?)
    {
        trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_ODOMETER_TAPPED)
        val title = context!!.getString(ContentUtils.getLabel(getKoin().rootScope.get<UnitConversionManager>(UnitConversionManager::class, null, null).distanceUnit))
        val valueString = if (odometer == null) "" else Math.round(getKoin().rootScope.get<UnitConversionManager>(UnitConversionManager::class, null, null).convert(odometer)).toString()
        showEditDialog(REQUEST_CODE_EDIT_ODOMETER, R.string.car_profile_dialog_title_odometer_format, valueString, INPUT_TYPE_ODOMETER, 10, title)
    }

    // selectedColor must be non-null. The picker returns its choice to onActivityResult under
    // REQUEST_CODE_PIN_COLOR.
    override fun showPinColorsList(selectedColor: AssetColor?)
    {
        val dialog = ColorPickerDialogFragment.newInstance(selectedColor!!)
        dialog.setTargetFragment(this, REQUEST_CODE_PIN_COLOR)
        dialog.show(fragmentManager!!, ColorPickerDialogFragment.TAG)
    }

    // Both the colour and the model must be non-null, or the !! calls throw before the dialog
    // opens.
    override fun showCarStylesList(selectedColor: AssetColor?, selectedModel: DecoratedVehicle.Model?)
    {
        val dialog = CarAppearanceDialogFragment.newInstance(selectedColor!!, selectedModel!!)
        dialog.setTargetFragment(this, REQUEST_CODE_CAR_STYLE)
        dialog.show(fragmentManager!!, CarAppearanceDialogFragment.TAG)
    }

    override fun showSetLicencePlateDialog(licence: String)
    {
        trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_LICENSE_PLATE_TAPPED)
        showEditDialog(REQUEST_CODE_EDIT_LICENSE_PLATE, R.string.car_profile_dialog_title_license_plate, licence, INPUT_TYPE_LICENSE_PLATE)
    }

    // When the vin_entering_enabled resource is not true, or context is null, only an alert that
    // VIN editing is disabled is shown.
    override fun showEditVinDialog(vin: String)
    {
        if (context?.getBoolean(R.bool.vin_entering_enabled) == true)
        {
            trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_VIN_TAPPED)
            val dialog = VinEditDialogFragment.newInstance(vin)
            dialog.setTargetFragment(this, REQUEST_CODE_EDIT_VIN)
            dialog.show(fragmentManager!!, VinEditDialogFragment.TAG)
        }
        else
        {
            EnterVinDialog(requireContext(), fragmentManager!!).showVinEditingDisabledAlert()
        }
    }

    // The as? cast makes this a no-op when the host is not a CarActivity.
    override fun editImage()
    {
        (activity as? CarActivity)?.onVehicleImageEdit(selectedVehicle.vehicle.id)
    }

    // Activity.RESULT_OK and DialogInterface.BUTTON_POSITIVE are both -1, so an activity's OK and
    // a dialog's positive button both pass this check. A cancelled edit dialog leaves the field
    // unchanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        if (resultCode == Activity.RESULT_OK || resultCode == DialogInterface.BUTTON_POSITIVE)
        {
            when (requestCode)
            {
                REQUEST_CODE_PIN_COLOR, REQUEST_CODE_CAR_STYLE ->
                {
                    // The colour and style branches require selectedVehicle to have a decoration.
                    // They change it in place, refresh the presenter's colours, then persist it
                    // through updateVehicleStorage.
                    val decoration = selectedVehicle.decoration!!

                    when (requestCode)
                    {
                        REQUEST_CODE_PIN_COLOR ->
                        {
                            // AssetColor.fromString receives null when the picker returned no
                            // data.
                            decoration.color = AssetColor.fromString(data?.getStringExtra("EXTRA_COLOR"))
                            carProfileEditPresenter.invalidateColors()
                            updateVehicleStorage(selectedVehicle)
                        }
                        REQUEST_CODE_CAR_STYLE ->
                        {
                            decoration.model = DecoratedVehicle.Model.fromString(data?.getStringExtra(CarAppearanceDialogFragment.EXTRA_MODEL))
                            carProfileEditPresenter.invalidateColors()
                            updateVehicleStorage(selectedVehicle)
                        }
                    }
                }
                REQUEST_CODE_MAX_MAP_LIMIT_REACHED ->
                {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        syncData(CarFragment.REQUEST_ID_GET_VEICLES)
                    }
                }
                REQUEST_CODE_REMOVE_CAR ->
                {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        trackEvent(Event.HOME_SCREEN_REMOVE_CAR_REMOVE_TAPPED)
                        dialogHelper?.showProgress(R.string.car_profile_dialog_message_removing_car)
                        // Delete confirmed. DeleteVehicleCallback continues the chain through
                        // onVehicleDeleted and the list reload.
                        getKoin().rootScope.get<MojioClient>(MojioClient::class, null, null).rest()
                                ?.deleteVehicle(selectedVehicle.vehicle.id)!!
                                .enqueue(DeleteVehicleCallback(this))
                    }
                    else
                    {
                        trackEvent(Event.HOME_SCREEN_REMOVE_CAR_CANCEL_TAPPED)
                    }
                }
                REQUEST_CODE_CAMERA_PHOTO, REQUEST_CODE_PICK_IMAGE, REQUEST_CODE_PHOTO_EDIT ->
                {
                    // TODO: implement me
                    Toast.makeText(context, "to be implemented", Toast.LENGTH_SHORT).show()
                }
                // The edit dialog stays open until it is dismissed here, because showEditDialog
                // sets autoDismiss(false).
                REQUEST_CODE_EDIT_CAR_NAME, REQUEST_CODE_EDIT_LICENSE_PLATE ->
                {
                    dialogHelper?.dismiss(EditTextDialogFragment.TAG)

                    var vehicle: Vehicle? = null
                    when (requestCode)
                    {
                        REQUEST_CODE_EDIT_CAR_NAME ->
                        {
                            // Only the name is set on a fresh Vehicle. The presenter is notified
                            // before the save request starts.
                            vehicle = Vehicle()
                            vehicle.name = data?.getStringExtra("RESULT_TEXT")
                            vehicleToSave = vehicle
                            carProfileEditPresenter.onCarNameLoaded()
                            syncData(REQUEST_CODE_API_SAVE_VEHICLE)
                        }
                        REQUEST_CODE_EDIT_LICENSE_PLATE ->
                        {
                            vehicle = Vehicle()
                            vehicle.licensePlate = data?.getStringExtra("RESULT_TEXT")
                            vehicleToSave = vehicle
                            carProfileEditPresenter.onLicensePlateLoaded()
                            syncData(REQUEST_CODE_API_SAVE_VEHICLE)
                        }
                    }
                }
                // The VIN comes from VinEditDialogFragment.getResult. This dialog is not an
                // EditTextDialogFragment, so nothing is dismissed here.
                REQUEST_CODE_EDIT_VIN ->
                {
                    val vehicle = Vehicle()
                    vehicle.vin = VinEditDialogFragment.getResult(data)
                    vehicleToSave = vehicle
                    carProfileEditPresenter.onVinLoaded()
                    syncData(REQUEST_CODE_API_SAVE_VEHICLE)
                }
                REQUEST_CODE_EDIT_ODOMETER ->
                {
                    dialogHelper?.dismiss(EditTextDialogFragment.TAG)
                    val result = data?.getStringExtra("RESULT_TEXT")
                    // Empty or null input closes the dialog and sends nothing.
                    if (!result.isNullOrEmpty())
                    {
                        val vehicle = Vehicle()
                        vehicle.odometer = Odometer()
                                .apply {
                                    // The value is stored in the display unit, not converted back.
                                    // Entering "12346" while the unit is kilometres saves 12346
                                    // with the kilometre unit.
                                    this.value = result?.toFloat() ?: 0f
                                    this.distanceUnit = getKoin().rootScope.get<UnitConversionManager>(UnitConversionManager::class, null, null).distanceUnit
                                }
                        vehicleToSave = vehicle
                        syncData(REQUEST_CODE_API_SAVE_VEHICLE)
                        carProfileEditPresenter.onOdometerLoaded()
                    }
                }
            }
        }
        else if (requestCode == REQUEST_CODE_REMOVE_CAR)
        {
            trackEvent(Event.HOME_SCREEN_REMOVE_CAR_CANCEL_TAPPED)
        }
    }

    // Finishes the host activity, closing the whole car screen, not just this fragment.
    private fun exit()
    {
        activity?.finish()
    }

    // With exactly one asset, the menu is swapped and invalidated so onCreateOptionsMenu inflates
    // menu_car_remove. assetDeviceMap must be non-null, or the !! throws. If this fragment's
    // vehicle is missing, for example after a deletion, the screen exits. Otherwise
    // selectedVehicle is set before the VIN details request that depends on it.
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean)
    {
        if (assetDeviceMap?.assets?.size == 1)
        {
            menuResourceId = R.menu.menu_car_remove
            activity?.invalidateOptionsMenu()
        }

        val vehicle = assetDeviceMap!!.getAsset(vehicleId)?.vehicle
        if (vehicle == null)
        {
            dialogHelper?.dismissProgress()
            exit()
        }
        else
        {
            selectedVehicle = vehicle
            carProfileEditPresenter.setVehicleData(vehicle)
            syncData(RC_API_GET_VEHICLE_VIN_DETAILS)
        }
    }

    // A 403 shows a plain network error. Every other failing code is tracked as the map-limit
    // event and shown with its code.
    private fun onSaveShowOnMapFailure(response: Response<String>)
    {
        if (response.code() == 403)
        {
            dialogHelper?.showNetworkError(true)
        }
        else
        {
            onSaveShowOnMapFailure(response.code())
        }
    }

    private fun onSaveShowOnMapFailure(errorCode: Int)
    {
        trackEvent(Event.HOME_SCREEN_SHOW_ON_MAP_ERROR_MAP_LIMIT_REACHED)
        dialogHelper?.showNetworkError(true, errorCode)
    }

    // Starts the show-on-map save by fetching the user's "Motion.Vehicles" storage value. The
    // vehicle list and flag travel inside GetVehiclesStorageCallback to
    // onGetVehicleStorageSuccess.
    private fun onGetAllVehiclesSuccess(vehicleList: List<Vehicle>, vehicleId: String, showOnMap: Boolean)
    {
        trackEvent(Event.HOME_SCREEN_SHOW_ON_MAP_SUCCESS)
        context?.let { context ->
            val userId = Preference.PRIMARY_USER.getValue(context)
            getKoin().rootScope.get<MojioClient>(MojioClient::class, null, null).storage()
                    .getStorageValue(Resource.USER.path, userId, "Motion.Vehicles")
                    .enqueue(GetVehiclesStorageCallback(this, vehicleList, vehicleId, showOnMap))
        }
    }

    // A null storage falls back to the VehiclesStorage singleton. When showOnMap is true and the
    // count of vehicles already shown has reached max_vehicles_on_map, the limit alert is shown
    // and nothing is saved. Hiding a vehicle always proceeds.
    private fun onGetVehicleStorageSuccess(storage: VehiclesStorage?, vehicleList: List<Vehicle>?, vehicleId: String, showOnMap: Boolean)
    {
        context?.let { context ->
            val storage = storage ?: VehiclesStorage

            dialogHelper?.dismissProgress()
            if (showOnMap)
            {
                val vehicleMap = resources.getInteger(R.integer.max_vehicles_on_map)
                val vehicleDataMap = storage.dataMap

                // Vehicles without a stored setting are shown on the map by default
                val vehiclesOnMap = vehicleList?.filter { vehicle ->
                    !vehicleDataMap.containsKey(vehicle.id)
                            || (vehicleDataMap[vehicle.id]!!.showOnMap ?: true)
                }?.size ?: 0

                if (vehiclesOnMap >= vehicleMap)
                {
                    dialogHelper?.dismissProgress()

                    val dialog = AlertDialogFragment.Builder(context)
                            .title(R.string.car_profile_dialog_title_map_limit_reached)
                            .message(getString(R.string.car_profile_dialog_message_map_limit_reached, resources.getInteger(R.integer.max_vehicles_on_map)))
                            .positiveButton(R.string.ok)
                            .cancelable(true)
                            .target(this, REQUEST_CODE_MAX_MAP_LIMIT_REACHED)
                            .build()
                    dialog.show(fragmentManager!!, TAG_ALERT_DIALOG_MAP_LIMIT)

                    return
                }
            }

            // Creates and registers an entry when the vehicle has none, then the whole container
            // is uploaded again.
            val vehicle = storage.getVehicle(vehicleId) ?: VehiclesStorage.Vehicle()
                    .apply { this.vehicleId = vehicleId }
                    .also { storage.addVehicle(it) }
            vehicle.showOnMap = showOnMap

            val userId = Preference.PRIMARY_USER.getValue(context)
            val data = getKoin().rootScope.get<Gson>(Gson::class, null, null).toJson(storage.container)
            getKoin().rootScope.get<MojioClient>(MojioClient::class, null, null).storage()
                    .updateStorage(Resource.USER.path, userId, "Motion.Vehicles", data)
                    .enqueue(StorageUpdateDataPersistingCallback(app!!, "Motion.Vehicles", StorageUpdatedCallback(this)))
        }
    }

    // After the storage write succeeds, progress closes and the base class sync id
    // REQUEST_ID_GET_VEICLES is run.
    private fun onSaveVehicleStorageSuccess()
    {
        dialogHelper?.dismissProgress()
        syncData(CarFragment.REQUEST_ID_GET_VEICLES)
    }

    // A 404 is treated like success, so a user with no stored value still continues. Any other
    // failing code goes to onSaveShowOnMapFailure.
    private class GetVehiclesStorageCallback(
            parent: CarProfileFragment,
            private val vehicleList: List<Vehicle>, private val vehicleId: String,
            private val showOnMap: Boolean
    ) : LoggingCallback<String>(parent.context, parent.TAG)
    {
        /**
         * A weak reference keeps a pending call from holding the fragment. Once it is collected,
         * every callback here does nothing.
         */
        private val fragment = WeakReference(parent)

        override fun onCallbackResponse(call: Call<String>, response: Response<String>)
        {
            val fragment = fragment.get()
            if (!response.isSuccessful && response.code() != HttpURLConnection.HTTP_NOT_FOUND)
            {
                fragment?.onSaveShowOnMapFailure(response)
            }
            else
            {
                // The Gson instance is null when the fragment is gone, and
                // onGetVehicleStorageSuccess is then skipped anyway.
                val storage = VehiclesStorageUtils.fromStorage(response.body(), fragment?.app?.getKoin()?.rootScope?.get<Gson>(Gson::class, null, null))
                fragment?.onGetVehicleStorageSuccess(storage, vehicleList, vehicleId, showOnMap)
            }
        }

        override fun onCallbackFailure(call: Call<String>, t: Throwable)
        {
            fragment.get()?.dialogHelper?.showNetworkError(true)
        }
    }

    // Ends the show-on-map chain. Success triggers a vehicle sync, and a failing code goes through
    // the 403 check in onSaveShowOnMapFailure.
    private class StorageUpdatedCallback(parent: CarProfileFragment) : LoggingCallback<String>(parent.context, parent.TAG)
    {
        private val fragment = WeakReference(parent)

        override fun onCallbackResponse(call: Call<String>, response: Response<String>)
        {
            val fragment = fragment.get()
            if (response.isSuccessful)
            {
                fragment?.onSaveVehicleStorageSuccess()
            }
            else
            {
                fragment?.onSaveShowOnMapFailure(response)
            }
        }

        override fun onCallbackFailure(call: Call<String>, t: Throwable)
        {
            fragment.get()?.dialogHelper?.showNetworkError(true)
        }
    }

    // Progress is dismissed on both outcomes, but only while the fragment is still alive. Only a
    // successful response continues to onVehicleDeleted.
    private class DeleteVehicleCallback(parent: CarProfileFragment) : LoggingCallback<MessageResponse>(parent.context, parent.TAG)
    {
        private val fragment = WeakReference(parent)
        override fun onCallbackResponse(call: Call<MessageResponse>, response: Response<MessageResponse>)
        {
            val fragment = fragment.get()
            if (fragment != null)
            {
                fragment.dialogHelper?.dismissProgress()
                if (response.isSuccessful)
                {
                    fragment.onVehicleDeleted()
                }
                else
                {
                    fragment.dialogHelper?.showNetworkError(true)
                }
            }
        }

        override fun onCallbackFailure(call: Call<MessageResponse>, t: Throwable)
        {
            fragment.get()?.dialogHelper?.dismissProgress()
            fragment.get()?.dialogHelper?.showNetworkError(true)
        }
    }

    // Success leads to the removal dialog. Any failing code or transport failure closes progress
    // and shows a network error.
    private class GetVehicleForDeletionCallback(parent: CarProfileFragment) : LoggingCallback<Vehicle>(parent.context, parent.TAG)
    {
        private val fragment: WeakReference<CarProfileFragment> = WeakReference(parent)
        override fun onCallbackResponse(call: Call<Vehicle>, response: Response<Vehicle>)
        {
            val fragment = fragment.get()
            if (response.isSuccessful)
            {
                fragment?.onVehicleRefreshedForDeletion()
            }
            else
            {
                fragment?.dialogHelper?.dismissProgress()
                fragment?.dialogHelper?.showNetworkError(true)
            }
        }

        override fun onCallbackFailure(call: Call<Vehicle>, t: Throwable)
        {
            fragment.get()?.dialogHelper?.dismissProgress()
            fragment.get()?.dialogHelper?.showNetworkError(true)
        }
    }

    // Any HTTP response, even an error code, continues to exit. Only a transport failure keeps the
    // screen and shows an error.
    private class GetVehiclesAfterDeletionCallback(parent: CarProfileFragment) : LoggingCallback<ListResponse<Vehicle>>(parent.context, parent.TAG)
    {
        private val fragment: WeakReference<CarProfileFragment> = WeakReference(parent)
        override fun onCallbackResponse(call: Call<ListResponse<Vehicle>>, response: Response<ListResponse<Vehicle>>)
        {
            fragment.get()?.onVehiclesRefreshedAfterDeletion()
        }

        override fun onCallbackFailure(call: Call<ListResponse<Vehicle>>, t: Throwable)
        {
            fragment.get()?.dialogHelper?.showNetworkError(true)
        }
    }

    // Ends the appearance save from updateVehicleStorage. A failing response is mapped to a
    // model-state message by ErrorUtils, with error_unknown when none is found.
    private class UpdateVehicleStorageCallback(parent: CarProfileFragment) : LoggingCallback<String>(parent.context, parent.TAG)
    {
        private val fragment = WeakReference(parent)

        override fun onCallbackFailure(call: Call<String>, t: Throwable)
        {
            fragment.get()?.dialogHelper?.dismissProgress()
            fragment.get()?.dialogHelper?.showNetworkError(true)
        }

        override fun onCallbackResponse(call: Call<String>, response: Response<String>)
        {
            val fragment = fragment.get()
            if (fragment != null)
            {
                fragment.dialogHelper?.dismissProgress()
                if (!response.isSuccessful)
                {
                    val errorRes = ErrorUtils.getModelStateError(fragment.app?.getKoin()?.rootScope?.get<Gson>(Gson::class, null, null), response)?.resId
                            ?: R.string.error_unknown
                    fragment.dialogHelper?.showErrorMessageDialog(R.string.dialog_network_error_title, fragment.getString(errorRes), true)
                }
            }
        }
    }
}
