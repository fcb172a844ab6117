/*
 * The device comes from an EntityLoader over the stored Mojio and is handed to the presenter
 * whenever it has a Wi-Fi radio. refreshMojio re-reads the device on each resume and after each
 * update. The presenter reports taps and switch changes back here. SSID and password edits go
 * through an EditTextDialogFragment, whose result returns in onActivityResult under its request
 * code. Each change becomes a WifiRadio with one field set, sent by updateWifiRadio under a
 * progress dialog. onWifiUpdated closes that dialog, and on failure shows an error and resets the
 * presenter to the last loaded device.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.wifi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.response.TransactionResponse
import io.moj.java.sdk.model.values.WifiRadio
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.EntityLoader
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response
import java.lang.ref.WeakReference

/**
 * The Wi-Fi hotspot of a vehicle's device: on or off, its network name and password (each edited
 * in a dialog), the link to its data use. Each change is sent to the device and the device is read
 * again; a refused change shows an error and puts the screen back as the device has it.
 */
class SettingsWifiFragment : SettingsFragment(),
    SettingsWifiPresenter.OnSettingsChangedListener,
    LoaderManager.LoaderCallbacks<Mojio> {

    override val titleResId: Int
        get() = R.string.settings_wifi_header_hotspot

    /**
     * When null, no loader starts, no refresh is sent and no update goes out.
     */
    private var mojioId: String? = null
    private var vehicleId: String? = null
    /**
     * The last loaded device, with or without a radio. It outlives the view and is used to compare
     * edited values.
     */
    private var mojio: Mojio? = null
    /**
     * Exists only while there is a view. It is null after onDestroyView.
     */
    private var presenter: SettingsWifiPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mojioId = arguments?.getString(ARG_MOJIO_ID)
        vehicleId = arguments?.getString(ARG_VEHICLE_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_wifi, container, false)
        presenter = SettingsWifiPresenter(view, this)
        // Replays a device loaded before this view existed, but only if it has a hotspot.
        mojio?.takeIf { it.wifiRadio != null }?.let { presenter?.setMojio(it) }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The loader takes no arguments, because onCreateLoader reads mojioId from the field.
        if (mojioId != null) loaderManager.initLoader(LOADER_ID_MOJIO, null, this)
    }

    override fun onResume() {
        super.onResume()
        // Each resume re-reads the device, so changes made elsewhere reach the screen.
        refreshMojio()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter = null
    }

    //region loader

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Mojio> =
        EntityLoader(requireContext(), Mojio::class.java, mojioId)

    override fun onLoadFinished(loader: Loader<Mojio>, data: Mojio?) {
        // Stored even when null or without a radio, so the comparisons in onActivityResult use the
        // latest load.
        mojio = data
        // A device without a hotspot has nothing to show.
        if (data?.wifiRadio != null) presenter?.setMojio(data)
    }

    /**
     * Nothing is held from the loader's data apart from the mojio field, so a reset leaves that
     * field as it was.
     */
    override fun onLoaderReset(loader: Loader<Mojio>) {
    }

    //endregion

    //region presenter

    override fun onSSIDClicked(mojio: Mojio?) {
        // Uses the device the presenter passes in, not the mojio field, and does nothing if that
        // device has no radio.
        val radio = mojio?.wifiRadio ?: return
        showEditDialog(R.string.settings_wifi_ssid, radio.ssid, InputType.TYPE_CLASS_TEXT, REQUEST_CODE_SSID)
    }

    override fun onPasswordClicked(mojio: Mojio?) {
        val radio = mojio?.wifiRadio ?: return
        // The visible-password input type shows the password unmasked while it is being edited.
        showEditDialog(
            R.string.settings_wifi_password, radio.password,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, REQUEST_CODE_PASSWORD
        )
    }

    override fun onDataUsageClicked() {
        // Either id may be null when it is handed on.
        settingsActivity.onDataUsageSelected(mojioId, vehicleId)
    }

    override fun onMasterSwitchChanged(mojio: Mojio?, enabled: Boolean) {
        // Only the status is set. The new SSID and password fields are left unset in this change
        // object.
        updateWifiRadio(WifiRadio().apply {
            status = if (enabled) WifiRadio.Status.CONNECTED else WifiRadio.Status.DISCONNECTED
        })
    }

    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled dialog changes nothing.
        if (resultCode != Activity.RESULT_OK) return
        // The text is trimmed before it is compared. For example, " Home " becomes "Home" and is
        // sent only if it differs from the current SSID.
        val text = data?.getStringExtra(EditTextDialogFragment.RESULT_TEXT)?.trim() ?: return
        when (requestCode) {
            REQUEST_CODE_SSID -> if (text != mojio?.wifiRadio?.ssid) updateWifiRadio(WifiRadio().apply { ssid = text })
            REQUEST_CODE_PASSWORD -> if (text != mojio?.wifiRadio?.password) updateWifiRadio(WifiRadio().apply { password = text })
        }
    }

    private fun showEditDialog(titleRes: Int, text: String?, inputType: Int, requestCode: Int) {
        // Without a fragment manager, no dialog is shown.
        val fm = fragmentManager ?: return
        // target(this, requestCode) is what brings the dialog's result back to onActivityResult
        // with the matching code.
        EditTextDialogFragment.Builder(requireContext())
            .title(titleRes)
            .text(text ?: "")
            .positiveButton(R.string.save)
            .negativeButton(R.string.cancel)
            .inputType(inputType)
            .target(this, requestCode)
            .show(fm, EditTextDialogFragment.TAG)
    }

    private fun updateWifiRadio(change: WifiRadio) {
        // Without a mojio id or a rest client, no progress dialog is shown and nothing is sent.
        val id = mojioId ?: return
        val call = get<MojioClient>().rest()?.updateWifiRadio(id, change) ?: return
        // The progress dialog is shown before the call is enqueued, because onWifiUpdated
        // dismisses it on either outcome.
        dialogHelper?.showProgress(R.string.settings_wifi_updating)
        call.enqueue(UpdateWifiCallback(this))
    }

    /** Reads the device again; the stored copy, and so the screen, follows. */
    private fun refreshMojio() {
        val id = mojioId ?: return
        // Reads the device through restV3, while updates go through rest.
        get<MojioClient>().restV3?.getMojio(id)?.enqueue(DataPersistingCallback(getApp(), TAG, "GetMojio"))
    }

    /**
     * Runs for both success and failure, so the progress dialog never outlives the request.
     */
    private fun onWifiUpdated(success: Boolean) {
        dialogHelper?.dismissProgress()
        if (!success) {
            dialogHelper?.showErrorMessageDialog(
                R.string.settings_wifi_failure_dialog_title,
                getString(R.string.settings_wifi_failure_dialog_message), true
            )
            // The switch may show a state the device does not have.
            mojio?.takeIf { it.wifiRadio != null }?.let { presenter?.setMojio(it) }
        }
        // Re-reads the device after every update, whether it succeeded or not.
        refreshMojio()
    }

    private class UpdateWifiCallback(parent: SettingsWifiFragment) :
        LoggingCallback<TransactionResponse>(parent.context, SettingsWifiFragment::class.java.simpleName) {

        /**
         * The weak reference lets the fragment be collected while the request is in flight. If it
         * has been collected, the result is dropped.
         */
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<TransactionResponse>, response: Response<TransactionResponse>) {
            // Success is judged only from the HTTP status. The TransactionResponse body is not
            // read.
            parentRef.get()?.onWifiUpdated(response.isSuccessful)
        }

        override fun onCallbackFailure(call: Call<TransactionResponse>, t: Throwable) {
            // A transport failure is handled the same way as a refused change.
            parentRef.get()?.onWifiUpdated(false)
        }
    }

    companion object {
        private val TAG = SettingsWifiFragment::class.java.simpleName
        private const val ARG_MOJIO_ID = "ARG_MOJIO_ID"
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val LOADER_ID_MOJIO = 0
        /**
         * The two request codes must differ so that onActivityResult can tell the SSID and
         * password dialogs apart.
         */
        private const val REQUEST_CODE_SSID = 1
        private const val REQUEST_CODE_PASSWORD = 2

        /**
         * Both ids may be null, and each is stored as it is.
         */
        fun newArguments(mojioId: String?, vehicleId: String?): Bundle = Bundle().apply {
            putString(ARG_MOJIO_ID, mojioId)
            putString(ARG_VEHICLE_ID, vehicleId)
        }
    }
}
