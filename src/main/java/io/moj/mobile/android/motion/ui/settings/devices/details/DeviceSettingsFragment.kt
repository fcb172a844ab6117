/*
 * Reads the device id, an optional vehicle id and the list position from its arguments. It then
 * feeds two sources into one DeviceSettingsPresenter: a loader of the stored asset–device map, and
 * a server request for the device's hardware record. Deleting asks for confirmation first; the
 * dialog's RESULT_OK starts the delete request under a progress dialog. On success the stored
 * device list is refreshed from the server and the screen pops itself off the back stack. syncData
 * chooses the request by its request code, and the error dialogs carry those same codes.
 */
package io.moj.mobile.android.motion.ui.settings.devices.details

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.EmptyCallback
import io.moj.mobile.android.motion.data.callback.GetMojioCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.module.utility.android.extension.getTAG
import java.lang.ref.WeakReference
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

/**
 * One device's settings: its details (from the stored devices, and the hardware details from the
 * server), finding it on the map and removing it from the account.
 */
class DeviceSettingsFragment : SettingsFragment(), AssetDeviceMapLoaderCallbacks.Listener,
    DeviceSettingsPresenter.OnSettingsClickListener, GetMojioCallback.Listener {

    override val titleResId: Int
        get() = R.string.devices_settings_device_details

    private lateinit var deviceId: String
    private var assetId: String? = null
    /**
     * This value is handed to the presenter with each display; it is 0 when the argument is
     * missing.
     */
    private var sortedId: Int = 0
    private lateinit var presenter: DeviceSettingsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // A missing device id throws here; newInstance always sets one.
        deviceId = args.getString(ARG_DEVICE_ID)!!
        assetId = args.getString(ARG_ASSET_ID)
        sortedId = args.getInt(ARG_SORTED_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_device_settings, container, false)
        // A new presenter is made with each new view, so display calls after onCreateView reach
        // the current view.
        presenter = DeviceSettingsPresenter(view, this, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The loader and the hardware request are started together, and either may display first.
        loaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(requireContext(), this))
        syncData(REQUEST_CODE_API_GET_MOJIO)
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // A map without this device, for example after it was deleted, displays nothing.
        val device = assetDeviceMap?.getDevice(deviceId) ?: return
        // The vehicle id from the arguments takes priority over the one stored on the device. With
        // neither, the device is displayed with a null asset.
        val asset = (assetId ?: device.assetId)?.let { assetDeviceMap.getAsset(it) }
        presenter.displayDevice(device, asset, sortedId)
    }

    override fun syncData(requestCode: Int) {
        val context = context ?: return
        val client = getKoin().get<MojioClient>()
        when (requestCode) {
            REQUEST_CODE_API_GET_MOJIO ->
                client.restV3?.getMojio(deviceId)?.enqueue(GetMojioCallback(this, requestCode))
            REQUEST_CODE_API_DELETE_MOJIO -> {
                dialogHelper?.showProgress(R.string.devices_deleting)
                // DeleteMojioCallback holds the fragment weakly, so a reply that arrives after the
                // fragment is gone is dropped.
                client.rest().deleteMojio(deviceId).enqueue(DeleteMojioCallback(this))
            }
            REQUEST_CODE_API_GET_MOJIOS ->
                // The stored devices are replaced by the server's list, so the removed one goes.
                client.rest().getMojios().enqueue(
                    DataPersistingCallback.wrap(getApp(), EmptyCallback<ListResponse<Mojio>>(context, getTAG(), "GetMojios"))
                        .withDelete(Mojio::class.java)
                )
            else -> super.syncData(requestCode)
        }
    }

    override fun onApiGetMojioSuccess(mojio: Mojio) {
        presenter.displayV3MojioData(mojio)
    }

    override fun onApiGetMojioError(call: Call<Mojio>, response: Response<Mojio>) {
        // The stored details stay on screen.
    }

    override fun onFindDeviceClicked(deviceId: String) {
        settingsActivity.onShowDeviceOnMapSelected(deviceId)
    }

    /** A device takes the name of its vehicle, so a tap on its registered-to row edits nothing. */
    override fun onNicknameClicked(currentNickname: String) {}

    /**
     * The title names the device, falling back to its IMEI and then to an empty string.
     */
    override fun onDeleteDeviceClicked(imei: String?, deviceId: String?, deviceName: String?) {
        val context = context ?: return
        AlertDialogFragment.Builder(context)
            .title(R.string.devices_delete_dialog_title, deviceName ?: imei ?: "")
            .message(R.string.devices_delete_dialog_message)
            .positiveButton(R.string.devices_settings_delete_device)
            .negativeButton(R.string.cancel)
            .target(this, REQUEST_CODE_DELETE)
            .show(fragmentManager, TAG_DIALOG_DELETE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_DELETE && resultCode == Activity.RESULT_OK) {
            syncData(REQUEST_CODE_API_DELETE_MOJIO)
        }
    }

    private fun onDeviceDeleted() {
        dialogHelper?.dismissProgress()
        // The refresh is sent even when the screen is no longer resumed, so the stored list is
        // still updated.
        syncData(REQUEST_CODE_API_GET_MOJIOS)
        // Outside the resumed state the back stack is left as it is, and the screen stays until
        // the user leaves it.
        if (isResumed) fragmentManager?.popBackStack()
    }

    private class DeleteMojioCallback(parent: DeviceSettingsFragment) : LoggingCallback<MessageResponse>(parent.context, parent.getTAG()) {

        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
            val parent = parentRef.get() ?: return
            // A refused delete shows a retry error with REQUEST_CODE_API_DELETE_MOJIO, the code
            // syncData deletes with. A network failure does the same through the network error.
            if (response.isSuccessful) {
                parent.onDeviceDeleted()
            } else {
                parent.dialogHelper?.dismissProgress()
                parent.dialogHelper?.showRetryError(true, REQUEST_CODE_API_DELETE_MOJIO)
            }
        }

        override fun onCallbackFailure(call: Call<MessageResponse>, t: Throwable) {
            val parent = parentRef.get() ?: return
            parent.dialogHelper?.dismissProgress()
            parent.dialogHelper?.showNetworkError(true, REQUEST_CODE_API_DELETE_MOJIO)
        }
    }

    companion object {
        private const val ARG_DEVICE_ID = "ARG_DEVICE_ID"
        private const val ARG_ASSET_ID = "ARG_ASSET_ID"
        private const val ARG_SORTED_ID = "ARG_SORTED_ID"

        /**
         * The syncData codes (0–2) and the dialog code (3) are kept distinct, and onActivityResult
         * acts only on REQUEST_CODE_DELETE. The loader id shares the value 0, but loader ids are a
         * separate space.
         */
        private const val LOADER_ID_ASSET_DEVICE_MAP = 0
        private const val REQUEST_CODE_API_GET_MOJIO = 0
        private const val REQUEST_CODE_API_DELETE_MOJIO = 1
        private const val REQUEST_CODE_API_GET_MOJIOS = 2
        private const val REQUEST_CODE_DELETE = 3
        private const val TAG_DIALOG_DELETE = "TAG_DIALOG_DELETE"

        /** [sortedId] is the device's place in the user's device list. */
        fun newInstance(deviceId: String, assetId: String?, sortedId: Int): DeviceSettingsFragment =
            DeviceSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_DEVICE_ID, deviceId)
                    putString(ARG_ASSET_ID, assetId)
                    putInt(ARG_SORTED_ID, sortedId)
                }
            }
    }
}
