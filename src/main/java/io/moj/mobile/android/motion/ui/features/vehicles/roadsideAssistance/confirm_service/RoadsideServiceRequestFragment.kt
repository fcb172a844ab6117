/*
 * Builds the confirmation screen of a roadside request. A presenter fills the texts, a map shows
 * one marker at the vehicle location, and the address line shows coordinates until reverse
 * geocoding replaces them. Contact details are copied from the loaded user only where the request
 * still lacks them, and edits come back from EditTextDialogFragment through onActivityResult,
 * keyed by request code. Sending first checks the contact details, then posts the request's
 * service info. A weakly held callback sorts the outcome into success, a retryable server error, a
 * refusal that offers a call, or a network failure.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.confirm_service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.model.User
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.allstate.AllstateTowAddress
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.AllStateUtils
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.BaseAllstateVehicleUserFuelImageFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location.VehicleMapPresenter
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.module.utility.android.extension.getTAG
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.location.AndroidGeocoder
import io.moj.mobile.module.utility.android.mojio.UserUtils
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The last step of a roadside request: the request is shown for confirmation with the person to
 * reach (the user's name, mobile number and email, each editable) and, for a tow, the destination
 * (which can be changed), and Send sends it to the roadside service.
 */
class RoadsideServiceRequestFragment : BaseAllstateVehicleUserFuelImageFragment(),
    RoadsideServiceRequestPresenter.OnUserChangedListener, View.OnClickListener {

    /**
     * Created in onCreateView; every later callback here that touches it assumes the view already
     * exists.
     */
    private lateinit var presenter: RoadsideServiceRequestPresenter
    /**
     * Kept so that onDestroyView can cancel a lookup that is still running.
     */
    private var addressTask: ReverseGeocoderAsyncTask? = null

    override fun getTitleResId(): Int = R.string.roadside_confirm_request_title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_roadside_service_request, container, false)
        // The presenter gets the same arguments bundle that onResume later updates with a changed
        // tow destination.
        presenter = RoadsideServiceRequestPresenter(view, allstateRequest, arguments, this)
        // With no vehicle location there is no initial camera, no marker and no address text.
        val place = allstateRequest.vehicleLocation?.latLng
        val configuration = MapConfiguration.Builder()
            .initialCamera(place)
            .cameraMode(MapConfiguration.AutoCameraMode.OFF)
            .build()
        // The marker is added only when a place is known and a marker icon could be built.
        mapPresenter = VehicleMapPresenter(childFragmentManager, view.findViewById<FrameLayout>(R.id.container_map), configuration, this).apply {
            onCreate()
            place?.let { place ->
                MapMarkerUtils.buildLocationMarker(view.context, view.context.resolveColorAttr(R.attr.accentOneColor))
                    ?.let { appendMarker(VehicleMapPresenter.MarkerLocation(it, place)) }
            }
        }
        place?.let { showAddress(view.findViewById(R.id.txt_address), it) }
        view.findViewById<Button>(R.id.btn_send).setOnClickListener(this)
        return view
    }

    override fun onResume() {
        super.onResume()
        // A destination picked again on the tow destinations screen
        allstateActivity?.takeTowAddressResult()?.let {
            // The destination is written into the arguments so a recreated fragment starts from
            // it. takeTowAddressResult removes it from the activity intent, so it is applied only
            // once.
            arguments?.putParcelable(ARG_ALLSTATE_TOW_ADDRESS, it)
            presenter.setupTowLocationAddress(it)
        }
    }

    override fun onDestroyView() {
        // Cancelling with interrupt stops a pending lookup from writing into a view that is gone.
        addressTask?.cancel(true)
        super.onDestroyView()
    }

    override fun onUserLoaded(user: User?) {
        // A null user leaves both the request and the presenter unchanged.
        user ?: return
        presenter.updateUserPersonalInfo(user)
        // The user's details are who help reaches, unless other ones were given in this flow
        if (allstateRequest.phone == null) allstateRequest.phone = UserUtils.getFirstVerifiedPhoneNumber(user)
        if (allstateRequest.serviceRequestInfo.firstName == null) user.firstName?.let { allstateRequest.setFirstName(it) }
        if (allstateRequest.serviceRequestInfo.lastName == null) user.lastName?.let { allstateRequest.setLastName(it) }
        if (allstateRequest.serviceRequestInfo.email == null) UserUtils.getDefaultEmail(user)?.let { allstateRequest.setEmail(it) }
        // Shows the phone number whether it came from the user just now or was set earlier in the
        // flow.
        allstateRequest.phone?.let { presenter.onPhoneUpdated(it) }
    }

    override fun onNameClicked(user: User?) = edit(REQUEST_CODE_EDIT_NAME, R.string.roadside_request_name, presenter.getName(),
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)

    /**
     * With no phone number yet, the dialog opens empty.
     */
    override fun onPhoneClicked(user: User?) = edit(REQUEST_CODE_EDIT_PHONE, R.string.roadside_request_phone, allstateRequest.phone ?: "", InputType.TYPE_CLASS_PHONE)

    override fun onEmailClicked(user: User?) = edit(REQUEST_CODE_EDIT_EMAIL, R.string.roadside_request_email, presenter.getEmail(),
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)

    override fun onTowDestinationClicked(allstateRequest: AllstateRequest) {
        allstateActivity?.onChangeTowDestination(allstateRequest)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_send) {
            sendRequest()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is trimmed. Results that are not OK, have no text or carry an unknown code go
        // to the superclass.
        val text = data?.getStringExtra(EditTextDialogFragment.RESULT_TEXT)?.trim()
        if (resultCode == Activity.RESULT_OK && text != null) {
            when (requestCode) {
                REQUEST_CODE_EDIT_NAME -> {
                    // Everything before the first space is the first name, and the rest is the
                    // last name. For example, "Ana Maria Lopez" gives "Ana" and "Maria Lopez", and
                    // "Ana" alone gives "Ana" and an empty last name.
                    allstateRequest.setFirstName(text.substringBefore(' '))
                    allstateRequest.setLastName(text.substringAfter(' ', ""))
                    presenter.onNameUpdated(text)
                    return
                }
                REQUEST_CODE_EDIT_PHONE -> {
                    allstateRequest.phone = text
                    presenter.onPhoneUpdated(text)
                    return
                }
                REQUEST_CODE_EDIT_EMAIL -> {
                    allstateRequest.setEmail(text)
                    presenter.onEmailUpdated(text)
                    return
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The retry errors below are shown with REQUEST_CODE_SEND, and only that code resends.
     */
    override fun syncData(requestCode: Int) {
        if (requestCode == REQUEST_CODE_SEND) {
            sendRequest()
        }
    }

    /**
     * The dialog targets this fragment with the request code, so the edited text comes back
     * through onActivityResult.
     */
    private fun edit(requestCode: Int, titleResId: Int, text: String, inputType: Int) {
        EditTextDialogFragment.Builder(requireContext())
            .title(titleResId)
            .text(text)
            .positiveButton(R.string.save)
            .negativeButton(R.string.cancel)
            .autoDismiss(true)
            .inputType(inputType)
            .target(this, requestCode)
            .show(requireFragmentManager(), EditTextDialogFragment.TAG)
    }

    private fun sendRequest() {
        // A missing name or email, or an empty phone number, stops the send and shows an alert
        // instead.
        if (!presenter.isPersonalInfoFulfilled() || allstateRequest.phone.isNullOrEmpty()) {
            AlertDialogFragment.Builder(context)
                .title(R.string.roadside_request_missing_contact_title)
                .message(R.string.roadside_request_missing_contact_message)
                .positiveButton(R.string.ok)
                .show(fragmentManager, TAG_MISSING_CONTACT)
            return
        }
        // Without the roadside API, nothing is sent and no progress dialog appears.
        val api = get<MojioClient>().allstateApi ?: return
        dialogHelper?.showProgress(R.string.roadside_request_sending)
        // Only serviceRequestInfo is posted. The callback is wrapped by DataPersistingCallback and
        // calls back through SendRequestCallback.
        api.sendServiceRequest(allstateRequest.serviceRequestInfo)
            .enqueue(DataPersistingCallback.wrap(getApp(), SendRequestCallback(this)))
    }

    private fun onRequestSent(response: AllstateActiveRequestResponse) {
        dialogHelper?.dismissProgress()
        val context = context ?: return
        val requestId = response.id
        val vehicleId = allstateRequest.vehicleId
        // The dialog timing is stored only when both the request id and the vehicle id are known.
        if (requestId != null && vehicleId != null) {
            AllStateUtils.setTimeToShowDialog(context, requestId, vehicleId)
        }
        // The activity then opens home and finishes.
        allstateActivity?.onRequestSent(response)
    }

    private fun onRequestRefused() {
        dialogHelper?.dismissProgress()
        showCallAllstateDialog(
            this,
            R.string.allstate_error_service_unable_to_connect_title,
            R.string.allstate_error_service_unable_to_connect_msg,
            R.string.cancel,
            R.string.roadside_assistance_call_allstate
        )
    }

    private fun showAddress(view: TextView, place: LatLng) {
        // Coordinates appear at once with five decimals, for example latitude 49.282729 as
        // "49.28273". Locale.US keeps the decimal point a dot in every locale.
        view.text = String.format(Locale.US, "%.5f, %.5f", place.latitude, place.longitude)
        addressTask = AddressTask(view, AndroidGeocoder(view.context, Locale.getDefault()), place).apply { execute() }
    }

    private class AddressTask(view: TextView, geocoder: AndroidGeocoder, place: LatLng) :
        ReverseGeocoderAsyncTask(geocoder, place) {
        /**
         * A weak reference keeps the task from holding the view. If the view is gone, the address
         * is dropped, and a null result leaves the coordinates in place.
         */
        private val viewRef = WeakReference(view)

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            result?.let { viewRef.get()?.text = it }
        }
    }

    private class SendRequestCallback(parent: RoadsideServiceRequestFragment) :
        LoggingCallback<AllstateActiveRequestResponse>(parent.context, parent.getTAG()) {
        /**
         * Held weakly so the pending call does not keep the fragment alive. Responses that arrive
         * after the fragment is collected are ignored.
         */
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<AllstateActiveRequestResponse>, response: Response<AllstateActiveRequestResponse>) {
            val parent = parentRef.get() ?: return
            val body = response.body()
            // A 2xx response with a body counts as sent. A code of 500 or more, such as 503, shows
            // a retry error. Anything else, such as 404 or a 200 with no body, counts as refused
            // and offers a call.
            when {
                response.isSuccessful && body != null -> parent.onRequestSent(body)
                response.code() >= HTTP_SERVER_ERROR -> {
                    parent.dialogHelper?.dismissProgress()
                    parent.dialogHelper?.showRetryError(true, REQUEST_CODE_SEND)
                }
                else -> parent.onRequestRefused()
            }
        }

        /**
         * Transport failures dismiss the progress dialog and show a network error that retries
         * with the send code.
         */
        override fun onCallbackFailure(call: Call<AllstateActiveRequestResponse>, t: Throwable) {
            val parent = parentRef.get() ?: return
            parent.dialogHelper?.dismissProgress()
            parent.dialogHelper?.showNetworkError(true, REQUEST_CODE_SEND)
        }
    }

    companion object {
        private const val ARG_ALLSTATE_TOW_ADDRESS = "ARG_ALLSTATE_TOW_ADDRESS"
        private const val TAG_MISSING_CONTACT = "TAG_MISSING_CONTACT"
        private const val REQUEST_CODE_EDIT_NAME = 1
        private const val REQUEST_CODE_EDIT_PHONE = 2
        private const val REQUEST_CODE_EDIT_EMAIL = 3
        private const val REQUEST_CODE_SEND = 4
        private const val HTTP_SERVER_ERROR = 500

        /**
         * The request goes under the base class's key. The tow address may be null when the
         * request has no tow destination.
         */
        fun newArguments(allstateRequest: AllstateRequest, allstateTowAddress: AllstateTowAddress?) = Bundle().apply {
            putParcelable(ARG_ALLSTATE_REQUEST, allstateRequest)
            putParcelable(ARG_ALLSTATE_TOW_ADDRESS, allstateTowAddress)
        }

        fun newInstance(allstateRequest: AllstateRequest, allstateTowAddress: AllstateTowAddress?) =
            RoadsideServiceRequestFragment().apply {
                arguments = newArguments(allstateRequest, allstateTowAddress)
            }
    }
}
