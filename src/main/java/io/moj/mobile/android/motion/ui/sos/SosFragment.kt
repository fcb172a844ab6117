/*
 * Lets the user send an SOS for one vehicle and open the SOS contact list. The vehicle id comes in
 * the arguments from newInstance and is read in onCreate. Tapping send shows a progress dialog and
 * enqueues the sendSos call with a SendSosCallback. The callback reports back through
 * onApiSendSosSuccess or onApiSendSosError, and both dismiss the progress dialog first. On success
 * a snackbar appears. Errors are sorted by HTTP status into a parsed server message, a fixed
 * jurisdiction message for 403, or a generic network error.
 */
package io.moj.mobile.android.motion.ui.sos

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.SendSosCallback
import io.moj.mobile.android.motion.data.model.ModelStateError
import io.moj.mobile.android.motion.data.model.sos.SosErrorResponse
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar
import io.moj.mobile.module.utility.android.extension.string

import java.io.IOException

import okhttp3.ResponseBody

import org.koin.android.ext.android.getKoin

import retrofit2.Response

class SosFragment : BaseFragment(), View.OnClickListener,
    SendSosCallback.Listener {

    /**
     * Filled in onCreate, before any click can reach syncData.
     */
    private var vehicleId: String = ""

    @get:LayoutRes
    val fragmentLayout: Int get() = R.layout.fragment_sos

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        vehicleId = arguments.string(VEHICLE_ID_KEY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(fragmentLayout, container, false)

        view.findViewById<View>(R.id.btn_send_sos).setOnClickListener(this)
        view.findViewById<View>(R.id.emergency_contact_list).setOnClickListener(this)

        // SosActivity overrides setTitle, so this title also appears in its action bar.
        activity?.title = getString(R.string.card_sos_setup_title)

        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Requires the host to be SosActivity; otherwise this cast throws.
            R.id.emergency_contact_list -> {
                (activity as SosActivity).showSosList()
            }
            R.id.btn_send_sos -> {
                syncData(REQUEST_CODE_API_SEND_SOS)
            }
        }
    }

    /**
     * Dispatches on the request code; any other code falls through to the base implementation.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_SEND_SOS -> {
                dialogHelper!!.showProgress(R.string.sending)
                // The client is fetched from the Koin root scope on every send; if sosApi is
                // missing, the !! throws.
                val api = getKoin().rootScope.get<MojioClient>().sosApi!!
                val call = api.sendSos(vehicleId)
                call.enqueue(SendSosCallback(this, requestCode, true))
            }
            else -> super.syncData(requestCode)
        }
    }

    override fun onApiSendSosSuccess(requestCode: Int, response: Response<Void>?) {
        dialogHelper!!.dismissProgress()
        // view is null once the fragment's view is destroyed, and then no snackbar is shown.
        view?.let {
            val message = getString(R.string.sos_sent)
            ThemedSnackbar.DEFAULT.make(it, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onApiSendSosError(requestCode: Int, response: Response<Void>?) {
        dialogHelper!!.dismissProgress()
        // && binds tighter than ||, so this reads as a non-null response whose code is 400 or 404.
        if (response != null && response.code() == 400 || response != null && response.code() == 404) {
            val gson = Gson()
            try {
                val responseBody: ResponseBody? = response.errorBody()
                // string() reads the body stream and can throw IOException, which is caught below.
                val errorBody: String? = responseBody?.string()

                var errorElement: String?

                // the error body is either a MessageResponse or a SosErrorResponse
                try {
                    val errorResponse = gson.fromJson(
                        errorBody,
                        MessageResponse::class.java
                    )

                    // Gson returns null for a null or empty body, and a body that parses without a
                    // message is treated the same way; both throw, so that a JSON body lacking a
                    // message still reaches the second parse.
                    errorElement = errorResponse?.message
                        ?: throw JsonSyntaxException("Could not parse response into a MessageResponse object")
                } catch (e: JsonSyntaxException) {
                    // A JsonSyntaxException from this second parse escapes the inner catch and
                    // lands in the outer handler, which shows the generic network error.
                    val errorResponse = gson.fromJson(
                        errorBody,
                        SosErrorResponse::class.java
                    )

                    errorElement = errorResponse?.error
                }


                // Without a context (fragment detached), nothing more is shown after the progress
                // dialog is dismissed.
                context?.let { ctx ->
                    val state = if (errorElement == null) {
                        null
                    } else {
                        ModelStateError.fromError(errorElement!!)
                    }

                    // A null state, from missing error text or from fromError, falls back to the
                    // generic network error.
                    if (state == null) {
                        dialogHelper!!.showNetworkError(true)
                    } else {
                        fragmentManager?.let { fm ->
                            dialogHelper!!.dismissProgress()
                            // The dialog text is the string resource carried by the parsed state.
                            AlertDialogFragment.Builder(ctx)
                                .title(R.string.dialog_title_network_error)
                                .message(getString(state.resId))
                                .positiveButton(R.string.ok)
                                .build()
                                .show(fm, AlertDialogFragment::class.java.simpleName)
                        }
                    }
                }
            } catch (e: IOException) {
                dialogHelper!!.showNetworkError(true)
            } catch (e: JsonSyntaxException) {
                dialogHelper!!.showNetworkError(true)
            }

        } else if (response != null && response.code() == 403) {
            // For 403 the body is not parsed; a fixed jurisdiction message is shown instead.
            dialogHelper!!.dismissProgress()
            val message = getString(R.string.sos_error_invalid_jurisdiction)
            dialogHelper!!.showErrorMessageDialog(R.string.dialog_title_network_error, message, true)
        } else {
            // Any other failure, including a null response, shows the network error together with
            // the send request code.
            dialogHelper!!.showNetworkError(true, REQUEST_CODE_API_SEND_SOS)
        }
    }

    companion object {

        private const val VEHICLE_ID_KEY = "vehicle_id_key"

        // REQUEST CODES

        private const val REQUEST_CODE_API_SEND_SOS = 0

        /**
         * The vehicle id goes into the arguments, which Android keeps across fragment recreation.
         */
        fun newInstance(vehicleId: String): SosFragment {
            val sosFragment = SosFragment()

            val args = Bundle().apply {
                putString(VEHICLE_ID_KEY, vehicleId)
            }
            sosFragment.arguments = args

            return sosFragment
        }
    }
}
