/*
 * Picks a vehicle image screen for one vehicle, then saves the chosen image locally and to remote
 * user storage. onCreate starts an asset-device loader, and on its first result the vehicle's VIN
 * year, make and model decide the path. If any is missing, the photo picker opens at once.
 * Otherwise a progress dialog shows while the fuel api is queried, and GetVehiclesCallback routes
 * to the image fragment, the picker or an error dialog. Fragments report the choice through
 * onUpdateVehicle, which writes VehiclesStorage and uploads it, and OnGetVehicleStorageCallback
 * then tracks an event and may finish the activity.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit.image

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import io.moj.java.sdk.Resource
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.fuelapi.FuelVehicleSimple
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.BaseActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.photoPicker.CarPhotoPickerFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.view.ToolbarUtils
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response

/**
 * Lets the user pick an image for a vehicle. Starts with the vehicle picker unless the vehicle's year, make and model
 * are known and the fuel api has matching vehicles.
 */
class CarImageSelectionActivity : BaseActivity(), AssetDeviceMapLoaderCallbacks.Listener, CarPhotoPickerFragment.OnVehicleSelectedListener {

    /**
     * Read from the extra that newIntent sets, on first access rather than at construction, since
     * the intent is not available until the activity is attached.
     */
    private val vehicleId: String by lazy { intent.getStringExtra(EXTRA_VEHICLE_ID) }
    /**
     * False when the activity is started without this extra.
     */
    private val flowTriggered: Boolean by lazy { intent.getBooleanExtra(EXTRA_FLOW_TRIGGERED, false) }

    /**
     * Set only on the first loader result, and null if the map has no asset for vehicleId;
     * updateVehicle copies its decoration icon and color into storage.
     */
    private var decoratedVehicle: DecoratedVehicle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_toolbar)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        ToolbarUtils.setupActionBar(this, toolbar, true, null)

        // Load asset/devices
        supportLoaderManager.initLoader(LOADER_ID_VEHICLE, Bundle.EMPTY,
                AssetDeviceMapLoaderCallbacks.newInstance(this, this))
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // Later loader deliveries are ignored, so the fragment and progress dialog are never added
        // twice.
        if (isFirstLoad) {
            decoratedVehicle = assetDeviceMap?.getAsset(vehicleId)?.vehicle
            val vehicleYear = decoratedVehicle?.vehicle?.vinDetails?.year?.toString()
            val vehicleMake = decoratedVehicle?.vehicle?.vinDetails?.make
            val vehicleModel = decoratedVehicle?.vehicle?.vinDetails?.model

            // Make sure a local image entry exists when launched from the flow
            if (flowTriggered) {
                // In the flow, a vehicle with no stored image gets an empty VehicleImage saved
                // first; passing false for both flags means the storage callback neither tracks
                // the event nor finishes the activity.
                val flowVehicle = VehiclesStorage.getVehicle(vehicleId)
                if (flowVehicle?.vehicleImage == null) {
                    val selectedImage = VehiclesStorage.Vehicle.VehicleImage()
                    updateVehicle(selectedImage, immediateFinish = false, updateSuccess = false)
                }
            }

            // Any one of the three being null skips the fuel api check and opens the picker in its
            // non-required mode.
            if (vehicleYear == null || vehicleMake == null || vehicleModel == null) {
                // no vehicle data, let the user choose the vehicle
                onRequestVehicleModel()
            } else {
                // make progress dialog
                val progressDialog = ProgressDialogFragment.newInstance(
                        getString(R.string.loading), false)
                // Shown under the class simple name so dismissProgress can find it again by tag.
                progressDialog.show(supportFragmentManager, ProgressDialogFragment::class.java.simpleName)

                val resourcesService = get<MojioClient>().fuelApi
                // fuelApi and vehicles() are both nullable, so the request is only enqueued when
                // each returns a call.
                resourcesService?.vehicles(
                        year = vehicleYear,
                        model = vehicleModel,
                        make = vehicleMake)?.enqueue(GetVehiclesCallback(this, vehicleYear, vehicleMake, vehicleModel))
            }
        }
    }

    /**
     * The listener hands over make, year, model, while newInstance takes year, make, model, so the
     * order is swapped here.
     */
    override fun onVehicleSelected(make: String, year: String, model: String) {
        addFragment(FRAGMENT_CONTAINER_RES_ID, CarImageSelectionFragment.newInstance(year, make, model, vehicleId), true, false)
    }

    //region Fragment

    override fun getFragment(): BaseFragment? =  supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER_RES_ID) as BaseFragment?

    //endregion

    //region navigation

    private fun dismissProgress() {
        // The safe cast makes this a no-op when no progress dialog is showing, as on the
        // missing-VIN path. Dismissing with state loss allowed avoids a crash when a network reply
        // arrives after the activity state is saved.
        val progressDialog =
            supportFragmentManager.findFragmentByTag(ProgressDialogFragment::class.java.simpleName) as? ProgressDialogFragment
        progressDialog?.dismissAllowingStateLoss()
    }

    private fun onValidMakeModelYear(make: String, model: String, year: String) {

        dismissProgress()

        // The resource flag overrides a confirmed year, make and model: when true the picker opens
        // in required mode instead of the image fragment.
        if (getBoolean(R.bool.fuel_api_required_flow)) {
            // Picking exact vehicle is required in this flow - add directly to the vehicle picker
            addFragment(FRAGMENT_CONTAINER_RES_ID,
                CarPhotoPickerFragment.newInstance(vehicleId, true), false, false)
        } else {
            // We have a valid non-required image flow. Launch into the car image selection fragment
            addFragment(FRAGMENT_CONTAINER_RES_ID,
                CarImageSelectionFragment.newInstance(year, make, model, vehicleId), false, false)
        }
    }

    /**
     * Reached from two paths: missing VIN data, where no progress dialog exists, or a fuel api
     * reply that is unsuccessful or empty.
     */
    private fun onRequestVehicleModel() {
        dismissProgress()

        addFragment(FRAGMENT_CONTAINER_RES_ID,
            CarPhotoPickerFragment.newInstance(vehicleId, false), false, false)
    }

    //endregion

    //region error dialog

    private fun showErrorDialog(@StringRes title: Int, @StringRes message: Int) {
        val errorDialog = AlertDialogFragment.newInstance(title, getString(message),
                getString(R.string.ok), null, null, true)
        // Network errors and image-not-found errors both use the same dialog tag.
        errorDialog.show(supportFragmentManager, TAG_DIALOG_NO_VIN)
    }

    fun onVehicleImageNotFound() {
        showErrorDialog(R.string.car_profile_error_unable_to_find_image_title, R.string.car_profile_error_unable_to_find_image_description)
    }

    //endregion

    //region collection communication

    fun onUpdateVehicle(make: String, year: String, model: String, imageUrl: String, imageHex: String, updateSuccess: Boolean) {
        // VehicleImage takes url, hex, year, model, make in that order, unlike this method's
        // parameters.
        val vehicleImage = VehiclesStorage.Vehicle.VehicleImage(imageUrl, imageHex, year, model, make)
        // Passing true finishes the activity once the remote storage update succeeds.
        updateVehicle(vehicleImage, true, updateSuccess)
    }

    private fun updateVehicle(vehicleImage: VehiclesStorage.Vehicle.VehicleImage, immediateFinish: Boolean, updateSuccess: Boolean) {
        // retrieve or create local copy of vehicle
        var storageVehicle = VehiclesStorage.getVehicle(vehicleId)
        // A vehicle missing from local storage gets a fresh entry keyed by vehicleId.
        if (storageVehicle == null) {
            storageVehicle = VehiclesStorage.Vehicle()
            storageVehicle.vehicleId = vehicleId
        }

        // set icon (if exists) to selected vehicle
        storageVehicle.icon = decoratedVehicle?.decoration?.model?.storageKey
        // Icon and color are overwritten on every update, and become null if the asset was not
        // found.
        storageVehicle.color = decoratedVehicle?.decoration?.color?.key
        // set image to new image
        storageVehicle.vehicleImage = vehicleImage

        // store the vehicle locally
        VehiclesStorage.addVehicle(storageVehicle)

        // now perform network
        val userUid = Preference.PRIMARY_USER.getValue(this)
        val gson = get<Gson>()
        // The whole container is serialized, not just this vehicle, so the remote
        // "Motion.Vehicles" value mirrors the full local store.
        val vehicleStorageJson = gson.toJson(VehiclesStorage.getContainer())
        get<MojioClient>().storage().updateStorage(Resource.USER.path, userUid, "Motion.Vehicles", vehicleStorageJson)
                .enqueue(StorageUpdateDataPersistingCallback(app, "Motion.Vehicles",
                        OnGetVehicleStorageCallback(this, immediateFinish, updateSuccess)))
    }

    //endregion

    //region network communication

    private class GetVehiclesCallback(parent: CarImageSelectionActivity, private val year: String, private val make: String, private val model: String)
        : LoggingCallback<List<FuelVehicleSimple>>(parent.baseContext, parent.TAG) {

        private val parent: CarImageSelectionActivity? by weak(parent)

        override fun onCallbackResponse(call: Call<List<FuelVehicleSimple>>, response: Response<List<FuelVehicleSimple>>) {
            // a non-empty list means the year, make and model are known

            val vehicleList = response.body()
            // Only a successful reply with a non-empty list counts as a match. For example, a 200
            // with an empty list, or a 404, falls through to the picker.
            if (response.isSuccessful && vehicleList != null && !vehicleList.isEmpty()) {
                // if so we have a valid result
                parent?.onValidMakeModelYear(make, model, year)
                return
            }

            // provide vehicle selection
            parent?.onRequestVehicleModel()
        }

        /**
         * A transport failure shows the network error dialog and adds no fragment.
         */
        override fun onCallbackFailure(call: Call<List<FuelVehicleSimple>>, t: Throwable) {

            // present error
            parent?.onFailure()
        }
    }

    private fun onFailure() {
        dismissProgress()

        showErrorDialog(R.string.dialog_network_error_title, R.string.error_server_long)
    }

    /**
     * Called after the storage update completes. finishAfterUpdate and updateSuccess come straight
     * from updateVehicle's immediateFinish and updateSuccess.
     */
    private class OnGetVehicleStorageCallback(parent: CarImageSelectionActivity, val finishAfterUpdate: Boolean, val updateSuccess: Boolean)
        : LoggingCallback<String>(parent.baseContext, parent.TAG) {

        private val parent: CarImageSelectionActivity? by weak(parent)

        override fun onCallbackResponse(call: Call<String>, response: Response<String>) {

            // Only the onUpdateVehicle path can pass true; the flow placeholder save always passes
            // false.
            if (updateSuccess) {
                parent?.trackEvent(Event.ONBOARDING_CARCOLORPICKER_SUCCESS)
            }

            // Reached for any HTTP reply, since response.isSuccessful is not checked here.
            if (finishAfterUpdate) {
                // stored, we can finish
                parent?.finish()
            }
        }

        /**
         * The local copy is already written, and the activity stays open on failure.
         */
        override fun onCallbackFailure(call: Call<String>, t: Throwable) {
            // there were problems with storage call
        }
    }

    //endregion

    companion object {
        private val TAG = CarImageSelectionActivity::class.java.simpleName

        private val TAG_DIALOG_NO_VIN = "TAG_DIALOG_NO_VIN"

        private val EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID"
        private val EXTRA_FLOW_TRIGGERED = "EXTRA_FLOW_TRIGGERED"

        /**
         * Shared by every addFragment call and by getFragment, so the fragment in this container
         * is the one getFragment returns.
         */
        private val FRAGMENT_CONTAINER_RES_ID = R.id.container_content

        private val LOADER_ID_VEHICLE = 1

        private val REQUEST_CODE_VEHICLE_MODEL = 0

        /**
         * flowTriggered defaults to false. Pass true to have a placeholder image stored when none
         * exists yet.
         */
        fun newIntent(context: Context, vehicleId: String, flowTriggered: Boolean = false): Intent {
            val intent = Intent(context, CarImageSelectionActivity::class.java)
            intent.putExtra(EXTRA_VEHICLE_ID, vehicleId)
            intent.putExtra(EXTRA_FLOW_TRIGGERED, flowTriggered)
            return intent
        }

        const val LAUNCH_MODE_ON_APP_START = 10
    }
}
