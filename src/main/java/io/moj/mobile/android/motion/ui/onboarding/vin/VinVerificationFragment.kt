/*
 * Checks the typed VIN locally, then has DataOne decode it. The decoded year, make, model and trim
 * are shown with a save button, and saving writes the VIN to the vehicle named in the arguments.
 * decodedVin carries the VIN from the verify click through the decode to the save request. Any
 * edit to the field clears it and hides the result, so only a VIN that decoded can be saved. A
 * successful save shows a toast, sets RESULT_OK and finishes the activity.
 */
package io.moj.mobile.android.motion.ui.onboarding.vin

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataOneDecodeCallback
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.UpdateVehicleCallback
import io.moj.mobile.android.motion.data.model.dataone.DataOneDecodeResponse
import io.moj.mobile.android.motion.data.model.dataone.DecoderQuery
import io.moj.mobile.android.motion.data.model.dataone.byVin
import io.moj.mobile.android.motion.data.model.dataone.getVehicleBasicData
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response

/**
 * Verifies a vehicle's VIN: the VIN typed in is decoded (DataOne) to the vehicle it names, and
 * once the user confirms that is their car, it is saved to the vehicle.
 */
class VinVerificationFragment : BaseFragment(), View.OnClickListener,
    DataOneDecodeCallback.Listener, UpdateVehicleCallback.Listener {

    private lateinit var vinEditText: StickyTextInputLayout
    private lateinit var verifyButton: Button
    private lateinit var vehicleTextView: TextView
    private lateinit var saveButton: Button

    /** The VIN that decoded, the one saved on confirmation. */
    private var decodedVin: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_vin_verification, container, false)
        vinEditText = root.findViewById(R.id.edit_vin)
        verifyButton = root.findViewById(R.id.btn_verify)
        vehicleTextView = root.findViewById(R.id.txt_vehicle)
        saveButton = root.findViewById(R.id.btn_save)
        verifyButton.setOnClickListener(this)
        saveButton.setOnClickListener(this)
        vinEditText.addTextChangedListener(object : ClearErrorTextWatcher(vinEditText) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                // Blank text disables verify, although the click handler still trims and validates
                // whatever is entered.
                verifyButton.isEnabled = s.isNotBlank()
                // A changed VIN has to be decoded again before it is saved.
                showVehicle(null, null)
            }
        })
        return root
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_verify -> {
                // Input is normalized before validation, e.g. " 1hgcm82633a004352 " becomes
                // "1HGCM82633A004352", 17 characters.
                val vin = vinEditText.text.toString().trim().uppercase()
                val error = validateVin(vin)
                if (error != null) {
                    vinEditText.error = getString(error)
                } else {
                    // Stored before the request because syncData reads the VIN from this field
                    // rather than from the input.
                    decodedVin = vin
                    syncData(REQUEST_CODE_API_DECODE)
                }
            }
            R.id.btn_save -> syncData(REQUEST_CODE_API_SAVE)
        }
    }

    override fun syncData(requestCode: Int) {
        // With no VIN held, neither request is sent.
        val vin = decodedVin ?: return
        val client = get<MojioClient>()
        when (requestCode) {
            REQUEST_CODE_API_DECODE -> {
                dialogHelper?.showProgress(R.string.vin_verification_verifying)
                // The DataOne query is sent as a JSON string built by Gson from the VIN query
                // object.
                val query = get<Gson>().toJson(DecoderQuery.byVin(vin))
                client.dataOneApi?.decodeVin(query)?.enqueue(DataOneDecodeCallback(this, requestCode))
            }
            REQUEST_CODE_API_SAVE -> {
                dialogHelper?.showProgress(R.string.sending)
                // The update carries a Vehicle with only its VIN set.
                val vehicle = Vehicle().apply { setVIN(vin) }
                client.rest().updateVehicle(arguments?.getString(ARG_VEHICLE_ID), vehicle)
                    .enqueue(DataPersistingCallback.wrap(app, UpdateVehicleCallback(this, requestCode, true)))
            }
        }
    }

    override fun onApiDecodeSuccess(decodeResponse: DataOneDecodeResponse?) {
        dialogHelper?.dismissProgress()
        // Both a null response and a response from which no basic vehicle data can be read count
        // as not found.
        val vehicle = decodeResponse?.let { getVehicleBasicData(it) }
        if (vehicle == null) {
            vinEditText.error = getString(R.string.vin_verification_not_found)
        } else {
            // Missing parts are dropped rather than printed, e.g. year 2015, make Honda, model
            // Civic and no trim give "2015 Honda Civic".
            val name = listOfNotNull(vehicle.year, vehicle.make, vehicle.model, vehicle.trim).joinToString(" ")
            // Passing decodedVin keeps it set, so the save button saves this VIN.
            showVehicle(name, decodedVin)
        }
    }

    override fun onApiDecodeError(call: Call<DataOneDecodeResponse>?, response: Response<DataOneDecodeResponse>?) {
        dialogHelper?.dismissProgress()
        vinEditText.error = getString(R.string.vin_verification_not_found)
    }

    override fun onApiUpdateVehicleSuccess(vehicle: Vehicle?) {
        dialogHelper?.dismissProgress()
        Toast.makeText(context, R.string.vin_verification_saved, Toast.LENGTH_SHORT).show()
        activity?.run {
            // RESULT_OK is set before finish so the caller receives it.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onApiUpdateVehicleError(call: Call<Vehicle>?, response: Response<Vehicle>?) {
        dialogHelper?.dismissProgress()
        dialogHelper?.showErrorMessageDialog(R.string.dialog_title_network_error, getString(R.string.error_server), true)
    }

    /** Shows what the VIN decoded to, with the button to save it; null hides both. */
    private fun showVehicle(name: String?, vin: String?) {
        // Hiding the result also forgets the VIN, which blocks a save until the next successful
        // decode.
        decodedVin = if (name == null) null else vin
        vehicleTextView.text = name
        vehicleTextView.visibility = if (name == null) View.GONE else View.VISIBLE
        // The save button always matches the vehicle text's visibility.
        saveButton.visibility = vehicleTextView.visibility
    }

    /** A VIN is 17 digits and capital letters, without I, O and Q. */
    private fun validateVin(vin: String): Int? = when {
        // Length is checked first, so a 16-character VIN reports the length error even if it
        // contains an I.
        vin.length != VIN_LENGTH -> R.string.car_profile_vin_error_length
        !vin.matches(VIN_CHARACTERS) -> R.string.car_profile_vin_invalid_characters
        else -> null
    }

    companion object {
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"

        private const val REQUEST_CODE_API_DECODE = 0
        private const val REQUEST_CODE_API_SAVE = 1

        private const val VIN_LENGTH = 17
        /**
         * The ranges A-H, J-N, P and R-Z leave out I, O and Q. matches() requires the whole string
         * to fit.
         */
        private val VIN_CHARACTERS = Regex("[A-HJ-NPR-Z0-9]+")

        fun newInstance(vehicleId: String): VinVerificationFragment = VinVerificationFragment().apply {
            arguments = Bundle().apply { putString(ARG_VEHICLE_ID, vehicleId) }
        }
    }
}
