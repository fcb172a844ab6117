/*
 * Shows one home-screen contextual card and carries out its action when tapped. The card model
 * arrives as a serialized fragment argument, and ContextualCardPresenter draws it into the card's
 * own layout. A tap is routed by the card's concrete type, which decides the target: another
 * screen, a phone call, an SOS flow or a preference change. Last-trip cards can receive a route
 * line later. It is fetched over the network, persisted, and read back through a loader, after
 * which the card is rebuilt and redrawn. SOS sending reports its result back through
 * SendSosCallback, which drives the progress indicator and the error dialogs.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.segment.analytics.Properties
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.java.sdk.model.values.Polyline
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.analytics.Screen
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.PolylineDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.SendSosCallback
import io.moj.mobile.android.motion.data.loader.TripPolylineLoaderCallbacks
import io.moj.mobile.android.motion.data.model.ModelStateError
import io.moj.mobile.android.motion.data.model.TripPolyline
import io.moj.mobile.android.motion.data.model.opis.UserTicket
import io.moj.mobile.android.motion.data.model.sos.SosErrorResponse
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsActivity
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.CallAllstateHelper
import io.moj.mobile.android.motion.ui.features.vehicles.tripDetails.TripDetailsActivity
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.home.contextualcard.analytics.getDetailedTappedEvent
import io.moj.mobile.android.motion.ui.home.contextualcard.analytics.getTappedEvent
import io.moj.mobile.android.motion.ui.home.contextualcard.card.AirFilterAlertCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.BatteryAlertCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.BusinessTripCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.ContextualCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.CreateGeofenceCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.DtcCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasButtonVisibilityCondition
import io.moj.mobile.android.motion.ui.home.contextualcard.card.IncompleteCarProfileCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.IncompleteGeofenceCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.LastTripCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.LowBatteryCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.LowFuelCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.MultipleDtcCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OilWarningCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OilWarningType
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OpisLowFuelCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestBookedCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestSentCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.SosSendCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.SosSetupCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.TirePressureWarningCard
import io.moj.mobile.android.motion.ui.settings.SettingsActivity
import io.moj.mobile.android.motion.ui.settings.cars.edit.CarActivity
import io.moj.mobile.android.motion.ui.settings.geofence.GeofenceActivity
import io.moj.mobile.android.motion.ui.settings.notifications.details.NotificationDetailActivity
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar
import io.moj.mobile.android.motion.ui.sos.SosActivity
import io.moj.mobile.android.motion.util.MapUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getApp
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity
import io.moj.mobile.module.utility.android.extension.getTAG
import java.io.IOException
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response

/**
 * Hosts a single card. It acts as the presenter's listener for action taps and polyline requests,
 * the loader's listener for polyline data, and the listener for the SOS API result.
 */
class ContextualCardFragment : BaseFragment(),
    ContextualCardPresenter.ContextualCardListener,
    TripPolylineLoaderCallbacks.Listener,
    SendSosCallback.Listener {

    /**
     * The card being shown, read from the arguments in onCreate. It is replaced with a copy when a
     * last-trip polyline arrives, so later taps and redraws use the updated model.
     */
    private lateinit var cardPresentationModel: ContextualCard

    /**
     * Created in onCreateView, so onStart and onResume depend on the view having been created
     * first.
     */
    private lateinit var presenter: ContextualCardPresenter

    /**
     * In-flight polyline request, kept only so onDestroyView can cancel it. It stays null until a
     * last-trip polyline is requested.
     */
    private var tripCall: Call<Polyline>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requires arguments built by newInstance; missing arguments or a non-card value make this
        // throw.
        cardPresentationModel = arguments!!.getSerializable(EXTRA_CARD) as ContextualCard
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Each card type supplies its own layout resource, so the inflated view depends on the
        // model.
        val root = inflater.inflate(cardPresentationModel.layoutRes, container, false)

        // The presenter is bound to this root, and this fragment becomes its listener for taps and
        // polyline requests.
        presenter = ContextualCardPresenter(root, this)
        presenter.onCreate(savedInstanceState)

        presenter.displayCard(cardPresentationModel)

        return root
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the API SOS request code is handled here; a successful result starts the SOS send
        // through syncData, and any other code goes to the base class.
        when (requestCode) {
            REQUEST_CODE_API_SEND_SOS -> {
                if (resultCode == Activity.RESULT_OK) {
                    syncData(REQUEST_CODE_API_SEND_SOS)
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    @Suppress("LongMethod", "ComplexMethod")
    override fun onCardActionClicked() {
        // Every card except tire pressure is tracked here, before the type dispatch below.
        if (cardPresentationModel !is TirePressureWarningCard) {
            // Tire pressure cards track these events with extra properties when navigating
            trackEvent(getTappedEvent(cardPresentationModel))
            trackEvent(getDetailedTappedEvent(cardPresentationModel))
        }

        with(cardPresentationModel) {
            when (this) {
                is OilWarningCard -> {
                    // A temperature warning only shows a placeholder toast, while every other
                    // warning type opens the oil settings for this vehicle.
                    when ((cardPresentationModel as OilWarningCard).warningType) {
                        OilWarningType.TEMPERATURE -> {
                            Toast.makeText(context!!, "not yet implemented", Toast.LENGTH_LONG).show()
                        }
                        else -> {
                            navigate {
                                SettingsActivity.newOilIntent(it, vehicleId)
                            }
                        }
                    }
                }

                is TirePressureWarningCard -> {
                    // Tracking happens inside the navigate block, so these events are sent only
                    // while the fragment has a context.
                    navigate {
                        val properties = Properties()
                            .apply {
                                putValue(Event.PROPERTIES_VEHICLE_ID, vehicleId)
                                putValue(
                                    Event.PROPERTIES_TIRE_PRESSURE_STATUS_CODE,
                                    getString(R.string.settings_notifications_tire_pressure_alert)
                                )
                            }
                        trackEvent(getTappedEvent(cardPresentationModel), properties)
                        trackEvent(getDetailedTappedEvent(cardPresentationModel), properties)

                        NotificationDetailActivity.newIntentForOilEvent(
                            it,
                            vehicleId,
                            getString(R.string.settings_notifications_tire_pressure_alert),
                            assetName,
                            timestamp?.let { timestamp -> TimeUtils.convertTimestampToMillis(timestamp) } ?: 0L,
                            getString(R.string.settings_notifications_tire_pressure_alert),
                            false
                        )
                    }
                }

                is LastTripCard -> {
                    navigate {
                        TripDetailsActivity.newIntent(
                            it,
                            vehicleId,
                            vehicleName,
                            lastTripId
                        )
                    }
                }

                is DtcCard -> {
                    navigate {
                        SettingsActivity.newDtcIntent(it, vehicleId, dtcCode)
                    }
                }

                is MultipleDtcCard -> {
                    navigate {
                        SettingsActivity.newDtcIntent(it, vehicleId)
                    }
                }

                is LowFuelCard -> {
                    navigate {
                        // With no stored ticket value, null or empty, the tap opens a Google Maps
                        // gas-station search near the user's last known location; otherwise it
                        // opens the in-app station list for the vehicle.
                        if (UserTicket.value.isNullOrEmpty()) {
                            val helper: GoogleApiClientHelper = get()
                            val location = helper.lastUserLocation
                            MapUtils.newGoogleMapsSearchIntent(
                                location,
                                null,
                                getString(R.string.detail_map_query_gas_station)
                            )
                        } else {
                            navigateToGasStationList(vehicle)
                        }
                    }
                }

                is OpisLowFuelCard -> {
                    navigate {
                        navigateToGasStationList(vehicle)
                    }
                }
                is LowBatteryCard -> {
                    navigate {
                        SettingsActivity.newBatteryIntent(it, vehicleId, isZte)
                    }
                }
                is IncompleteCarProfileCard -> {
                    navigate {
                        CarActivity.newIntent(
                            it, vehicleId,
                            true
                        )
                    }
                }

                is RoadsideRequestCard -> {
                    // When the action button is visible, the tap opens the cancellation screen
                    // with the provider's phone and name; when it is hidden, the tap starts a call
                    // attempt instead.
                    if ((this as HasButtonVisibilityCondition).isActionButtonVisible) {
                        val providerName = allstateRequestResponse.providerName
                        val phone = allstateRequestResponse.phone
                        navigate {
                            HomeActivity.newNormalDRACanceledIntent(it, phone, providerName)
                        }
                    } else {
                        CallAllstateHelper(this@ContextualCardFragment).tryCallingAllstate()
                    }
                }

                is RoadsideRequestBookedCard -> {
                    // Same branching as the roadside request card: a visible action button leads
                    // to cancellation, a hidden one to a call attempt.
                    if ((this as HasButtonVisibilityCondition).isActionButtonVisible) {
                        val providerName = allstateRequestResponse.providerName
                        val phone = allstateRequestResponse.phone

                        navigate {
                            HomeActivity.newNormalDRACanceledIntent(it, phone, providerName)
                        }
                    } else {
                        CallAllstateHelper(this@ContextualCardFragment).tryCallingAllstate()
                    }
                }

                is AirFilterAlertCard -> {
                    navigate {
                        NotificationDetailActivity.newIntentForAirFilterPrediction(
                            it,
                            vehicleId,
                            null,
                            vehicleName,
                            timestamp,
                            false
                        )
                    }
                }
                is BatteryAlertCard -> {
                    navigate {
                        NotificationDetailActivity.newIntentForBatteryPrediction(
                            it,
                            vehicleId, null, vehicleName, timestamp, false
                        )
                    }
                }
                is RoadsideRequestSentCard -> {
                    navigate {
                        // No phone is passed and the provider name is empty, since this card
                        // carries no provider response.
                        HomeActivity.newNormalDRACanceledIntent(it, null, "")
                    }
                }
                is BusinessTripCard -> {
                    // Navigate to the Timeline tab
                    (activity as HomeActivity).navigateToTimeline()

                    // Hide the Business Trips banner card
                    context?.let {
                        // Stores the flag so the business-trip card is hidden from then on, and
                        // only while a context is available.
                        Preference.SHOW_BUSINESS_CARD.setValue(it, false)
                    }
                }

                is SosSetupCard -> {
                    navigate {
                        SettingsActivity.newSosIntent(it)
                    }
                }

                is SosSendCard -> {
                    context?.let {
                        // Opens the SOS screen for the card's vehicle; the API send itself happens
                        // later in syncData.
                        sendSosPrompt(it)
                    }
                }

                is CreateGeofenceCard -> {
                    navigate {
                        GeofenceActivity.newIntentNoIntro(it, hasGeofence)
                    }
                }

                is IncompleteGeofenceCard -> {
                    navigate {
                        GeofenceActivity.newIntentForEdit(it, geofenceId)
                    }
                }

                else -> {
                    // Card types without a branch above only show a toast.
                    context?.let {
                        Toast.makeText(it, "Not Implemented!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Opens a Maps search for a mechanic near the user's last known location, using the vehicle
     * for the query. It does nothing if the fragment has no context.
     */
    private fun openMapIntent(vehicle: Vehicle) {
        val helper: GoogleApiClientHelper = get()
        val location = helper.lastUserLocation

        val mapIntent = MapUtils.newGoogleMapsSearchIntent(
            location,
            vehicle,
            getString(R.string.detail_map_query_mechanic)
        )
        context?.let { it.startIntentForMapActivity(mapIntent, TAG) }
    }

    /**
     * Builds the intent but does not start it; callers pass the result to navigate. The vehicle's
     * lat/lng are copied into a Location with an empty provider, and the vehicle must have a
     * location. It calls requireContext, so it throws if the fragment is not attached.
     */
    internal fun navigateToGasStationList(vehicle: Vehicle): Intent {
        val location = Location("").apply {
            latitude = vehicle.location.lat.toDouble()
            longitude = vehicle.location.lng.toDouble()
        }
        return GasStationsActivity.newIntent(
            requireContext(),
            vehicle.id,
            VehicleUtils.normalizeVehicleName(requireContext(), vehicle),
            location
        )
    }

    /**
     * Screen name suffix from the card class, for example LastTripCard gives "LastTrip".
     */
    public override fun getScreenSuffix(): String {
        return cardPresentationModel.javaClass.simpleName.removeSuffix("Card")
    }

    /**
     * Only tire-pressure cards add screen properties: the vehicle id and the alert label. Every
     * other card returns null.
     */
    override fun getScreenProperties(): Properties? {
        return when (cardPresentationModel) {
            is TirePressureWarningCard -> {
                Properties().apply {
                    putValue(Screen.PROPERTIES_VEHICLE_ID, (cardPresentationModel as TirePressureWarningCard).vehicleId)
                    putValue(
                        Screen.PROPERTIES_TIRE_PRESSURE_STATUS_CODE,
                        getString(R.string.settings_notifications_tire_pressure_alert)
                    )
                }
            }
            else -> {
                null
            }
        }
    }

    /**
     * Two parts work together here. The REST call fetches the polyline and its callback persists
     * it, while the loader reads the persisted polyline and reports to onTripPolylineLoaded. If
     * the REST client or the call is null, only the loader runs.
     */
    override fun onLastTripPolylineRequired(vehicleId: String, lastTripId: String) {
        val client: MojioClient = get()
        client.rest()?.let {
            it.getTripPolyline(vehicleId, lastTripId)?.let {
                tripCall = it
                it.enqueue(
                    PolylineDataPersistingCallback(
                        context!!.getApp(), lastTripId,
                        DataPersistingCallback(context!!.getApp(), getTAG(), "GetTripPolyline")
                    )
                )
            }
        }

        // restartLoader rather than initLoader, so a new trip id replaces any earlier loader
        // arguments.
        loaderManager.restartLoader(
            LOADER_ID_LAST_TRIP_POLYLINE,
            TripPolylineLoaderCallbacks.newArguments(lastTripId),
            TripPolylineLoaderCallbacks(context!!, this)
        )
    }

    /**
     * A null polyline is ignored, and the loader is left running so a later result can still
     * arrive.
     */
    override fun onTripPolylineLoaded(tripId: String?, tripPolyline: TripPolyline?) {
        if (tripPolyline != null) {
            val presentationModel = cardPresentationModel

            // We should only get a last trip polyline if the card is a last trip card
            // but that might not always be the case
            when (presentationModel) {
                is LastTripCard -> {
                    // The model is copied with the route and redrawn, because the card is built
                    // from the model.
                    cardPresentationModel = presentationModel.copy(
                        tripPolyline = tripPolyline.polyline
                    )

                    presenter.displayCard(cardPresentationModel)
                }
                else -> Unit
            }

            // The loader is torn down once a polyline has been delivered, whatever the card type.
            loaderManager.destroyLoader(LOADER_ID_LAST_TRIP_POLYLINE)
        }
    }

    /**
     * Sends the SOS only when the shown card is an SOS send card; any other card ignores this
     * code. The progress dialog opened here is closed in onApiSendSosSuccess or onApiSendSosError.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_SEND_SOS -> {
                val presentationModel = cardPresentationModel

                if (presentationModel is SosSendCard) {
                    dialogHelper!!.showProgress(R.string.sending)
                    val client: MojioClient = get()

                    client.sosApi!!.sendSos(presentationModel.vehicleId)
                        .enqueue(SendSosCallback(this, requestCode, true))
                }
            }
            else -> {
                // Request codes other than SOS are handled by the base class.
                super.syncData(requestCode)
            }
        }
    }

    override fun onApiSendSosSuccess(requestCode: Int, response: Response<Void>?) {
        dialogHelper!!.dismissProgress()

        // The confirmation only appears if the view still exists.
        view?.let {
            ThemedSnackbar.DEFAULT.make(
                it,
                getString(R.string.sos_sent),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    override fun onApiSendSosError(requestCode: Int, response: Response<Void>?) {
        dialogHelper!!.dismissProgress()

        // A null response has no code, so it falls through to the generic network error in the
        // final else.
        if (response?.code() == 400 || response?.code() == 404) {
            val gson = Gson()

            try {
                // Reading the error body can throw IOException, which is caught below and shown as
                // a network error.
                val errorMessage = response.errorBody()?.string()
                val message = try {
                    // A missing message is turned into a JsonSyntaxException on purpose, so the
                    // inner catch retries the body as an SosErrorResponse. If that parse also
                    // fails, the outer catch shows a network error.
                    gson.fromJson(errorMessage, MessageResponse::class.java)?.message
                        ?: throw JsonSyntaxException("Could not parse response into a MessageResponse object")
                } catch (e: JsonSyntaxException) {
                    gson.fromJson(errorMessage, SosErrorResponse::class.java)?.error
                }

                context?.let { context ->
                    val error = message?.let { ModelStateError.fromError(it) }

                    // An unparsed message, or one that ModelStateError.fromError does not map,
                    // ends in the generic network error; a mapped error shows its own text in a
                    // dialog.
                    if (error == null) {
                        dialogHelper!!.showNetworkError(true)
                    } else {
                        fragmentManager?.let { manager ->
                            dialogHelper!!.dismissProgress()

                            val dialog = AlertDialogFragment.Builder(context)
                                .title(R.string.dialog_title_network_error)
                                .message(getString(error.resId))
                                .positiveButton(R.string.ok)
                                .build()

                            dialog.show(manager, AlertDialogFragment::class.java.simpleName)
                        }
                    }
                }
            } catch (e: IOException) {
                dialogHelper!!.showNetworkError(true)
            } catch (e: JsonSyntaxException) {
                dialogHelper!!.showNetworkError(true)
            }
        } else if (response?.code() == 403) {
            // 403 is reported as an invalid-jurisdiction error rather than a generic network
            // error.
            dialogHelper!!.dismissProgress()

            dialogHelper!!.showErrorMessageDialog(
                R.string.dialog_title_network_error,
                getString(R.string.sos_error_invalid_jurisdiction),
                true
            )
        } else {
            dialogHelper!!.showNetworkError(true, 0)
        }
    }

    override fun onStart() {
        super.onStart()

        presenter.onStart()
    }

    override fun onResume() {
        super.onResume()

        // Redrawn on every resume, so the view reflects the latest model, including any polyline
        // copy.
        presenter.displayCard(cardPresentationModel)
        // Reattaches a dialog tagged for SOS to this fragment as its target after recreation.
        restoreTargetFragment(TAG_DIALOG_SOS, this, REQUEST_CODE_SEND_SOS)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Only the network request is cancelled; the loader is managed by the loader manager.
        tripCall?.cancel()
    }

    /**
     * Starts the intent built by the block with the current context; when the fragment is
     * detached, nothing is built or started.
     */
    private fun navigate(block: (Context) -> Intent) {
        context?.let {
            it.startIntentForMapActivity(block.invoke(it), it.getTAG())
        }
    }

    private fun sendSosPrompt(context: Context) {
        // Guards against being called for a non-SOS card, in which case it does nothing.
        if (cardPresentationModel is SosSendCard) {
            startActivity(SosActivity.newIntent(context, (cardPresentationModel as SosSendCard).vehicleId))
        }
    }

    companion object {

        private val TAG = ContextualCardFragment::class.java.simpleName

        private const val EXTRA_CARD = "EXTRA_CARD"

        /**
         * Both request codes are 0, so any handler that checks one of them also matches the other.
         */
        private const val REQUEST_CODE_SEND_SOS = 0

        private const val REQUEST_CODE_API_SEND_SOS = 0

        private const val TAG_DIALOG_SOS = "TAG_DIALOG_SOS"

        /**
         * Loader id shared by restartLoader and destroyLoader, so both act on the same loader.
         */
        private const val LOADER_ID_LAST_TRIP_POLYLINE = 0xA

        private const val TAG_CALL_ALLSTATE_DIALOG = "TAG_CALL_ALLSTATE_DIALOG"
        private const val TAG_DIALOG_ROADSIDE_REQUEST_OPTION = 0x65

        /**
         * The required way to create this fragment: onCreate reads the card back from EXTRA_CARD,
         * so the card must be Serializable.
         */
        fun newInstance(contextualCard: ContextualCard): ContextualCardFragment {
            return ContextualCardFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(EXTRA_CARD, contextualCard)
                }
            }
        }
    }
}
