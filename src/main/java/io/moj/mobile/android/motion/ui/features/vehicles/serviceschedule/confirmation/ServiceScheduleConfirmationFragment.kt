/*
 * Builds a screen that confirms one interval's services and sends them to the schedule API with
 * the state STATE_COMPLETED. onCreateView creates the presenter, fills the condition text and the
 * service rows from a ServiceScheduleDetailPresentation, and opens a date picker when the date
 * field is tapped. onViewCreated then starts the vehicle loader, whose result goes to the
 * presenter, as does each picked date. The confirm button goes through syncData, which asks the
 * presenter for the updated schedule, shows progress and enqueues the update. The answer either
 * finishes the activity with RESULT_OK or shows a retry error tagged with the request code that
 * syncData accepts.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.confirmation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.data.model.ServiceInterval
import io.moj.mobile.android.motion.data.model.ServiceItem
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.details.ServiceScheduleDetailListAdapter
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.details.ServiceScheduleDetailPresentation
import io.moj.mobile.android.motion.ui.shared.BottomViewPresenter
import io.moj.mobile.android.motion.ui.shared.DatePickerDialogFragment
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.module.utility.android.extension.int
import io.moj.mobile.module.utility.android.extension.setTitleSupport
import io.moj.mobile.module.utility.android.extension.string

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * Confirms that the services of one interval were done: when (today unless the user picks another
 * day) and at which odometer reading (the vehicle's, which the user may correct). Confirming sends
 * them as completed and closes the screen; the schedule then lists the interval as completed.
 */
class ServiceScheduleConfirmationFragment : BaseFragment(),
    VehicleLoaderCallbacks.Listener,
    BottomViewPresenter.OnRightButtonClickListener {

    /**
     * Set in onCreateView, before onViewCreated starts the loader and before any button or picker
     * result can reach it.
     */
    private lateinit var presenter: ServiceScheduleConfirmationPresenter

    /**
     * Read from the arguments on first use, under the ARG_ keys below, so whoever builds this
     * fragment must put the vehicle id, the service distance and its unit under those same keys.
     */
    private val vehicleId: String by lazy { arguments.string(ARG_VEHICLE_ID) }
    private val serviceDistance: Int by lazy { arguments.int(ARG_SERVICE_DISTANCE) }
    private val distanceUnit: String by lazy { arguments.string(ARG_SERVICE_DISTANCE_UNIT) }
    /**
     * Null when the arguments lack them. The presentation gets an empty list in place of missing
     * items, while getUpdatedSchedule receives serviceItems as it is, null included.
     */
    private val serviceInterval: ServiceInterval? by lazy { arguments?.getParcelable<ServiceInterval>(ARG_SERVICE_INTERVAL) }
    private val serviceItems: ArrayList<ServiceItem>? by lazy { arguments?.getParcelableArrayList<ServiceItem>(ARG_SERVICE_ITEMS) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_service_schedule_confirmation, container, false)
        setTitleSupport(getString(R.string.service_schedule_confirmation_title))

        // This fragment listens to the bar's right button, so a tap on confirm arrives in
        // onRightButtonClicked.
        val bottomViewPresenter = BottomViewPresenter.Builder(root.findViewById(R.id.bottom_container))
            .withRightButton(R.string.service_schedule_confirm, true, this)
            .build()
        presenter = ServiceScheduleConfirmationPresenter(root, getKoin().get<UnitConversionManager>(), bottomViewPresenter)

        // Missing service items become an empty list, so the list then shows no rows.
        val presentation = ServiceScheduleDetailPresentation(root.context, serviceInterval, serviceItems.orEmpty())
        root.findViewById<TextView>(R.id.service_condition).text = presentation.getServiceCondition()
        root.findViewById<RecyclerView>(R.id.services_list).apply {
            layoutManager = LinearLayoutManager(context)
            // The rows are set once here and not changed later on this screen.
            adapter = ServiceScheduleDetailListAdapter().also { it.list = presentation.getServices() }
        }
        root.findViewById<View>(R.id.input_service_date).setOnClickListener { showDatePicker() }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Started only after the presenter exists, because every delivery goes to onVehicleLoaded,
        // which calls the presenter. initLoader reuses a loader that already has this id, so a
        // rebuilt view does not start a second load.
        loaderManager.initLoader(LOADER_VEHICLE, VehicleLoaderCallbacks.newArguments(vehicleId), VehicleLoaderCallbacks(requireContext(), this))
    }

    override fun onVehicleLoaded(vehicle: Vehicle?) {
        // A null vehicle is ignored, so the presenter keeps what it had before.
        vehicle?.let { presenter.updateVehicle(it) }
    }

    /**
     * The picker opens on today and allows any day from epoch zero up to now. Because this
     * fragment is its target, the pick comes back through onActivityResult with RC_SERVICE_DATE.
     */
    private fun showDatePicker() {
        // A service is reported once it is done, so the day can not lie in the future.
        DatePickerDialogFragment.newInstance(getString(R.string.service_schedule_service_date), System.currentTimeMillis(), 0L..System.currentTimeMillis())
            .also {
                it.setTargetFragment(this, RC_SERVICE_DATE)
                it.show(parentFragmentManager, DatePickerDialogFragment.TAG)
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SERVICE_DATE && resultCode == Activity.RESULT_OK) {
            // Only an accepted pick that carries a date changes the shown day; a cancelled dialog
            // or a null date leaves it as it was.
            DatePickerDialogFragment.getDate(data)?.let { presenter.displayServiceDate(it.time) }
        }
    }

    override fun onRightButtonClicked() {
        syncData(RC_UPDATE_SERVICE_SCHEDULE)
    }

    /**
     * The schedule is rebuilt on every call, so a retry sends what the presenter returns at that
     * moment rather than the first attempt's values.
     */
    override fun syncData(requestCode: Int) {
        if (requestCode != RC_UPDATE_SERVICE_SCHEDULE) return
        val schedule = presenter.getUpdatedSchedule(serviceDistance, distanceUnit, serviceItems, STATE_COMPLETED)
        dialogHelper?.showProgress(R.string.saving)
        // The answer arrives on UpdateServiceScheduleCallback, which reaches back to this fragment
        // only while it is still added.
        getKoin().get<MojioClient>().serviceScheduleApi?.updateServiceSchedule(vehicleId, schedule)
            ?.enqueue(UpdateServiceScheduleCallback(this))
    }

    /**
     * On success the hosting activity ends with RESULT_OK. With no activity attached, only the
     * progress dialog is dismissed.
     */
    private fun onServiceScheduleUpdated() {
        dialogHelper?.dismissProgress()
        activity?.run {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * On failure the screen stays open; retrying uses RC_UPDATE_SERVICE_SCHEDULE, the one code
     * that syncData handles.
     */
    private fun onServiceScheduleUpdateFailed() {
        dialogHelper?.dismissProgress()
        dialogHelper?.showRetryError(true, RC_UPDATE_SERVICE_SCHEDULE)
    }

    /**
     * Holds the screen weakly; an answer for a screen that is gone is dropped.
     */
    private class UpdateServiceScheduleCallback(parent: ServiceScheduleConfirmationFragment) :
        LoggingCallback<ServiceSchedule>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<ServiceSchedule>, response: Response<ServiceSchedule>) {
            // isAdded also catches a fragment that is still in memory but already removed from its
            // activity, so no dialog or activity call is made on it.
            val screen = parent?.takeIf { it.isAdded } ?: return
            // Any status outside 2xx counts as a failure; the response body is not read.
            if (response.isSuccessful) screen.onServiceScheduleUpdated() else screen.onServiceScheduleUpdateFailed()
        }

        override fun onCallbackFailure(call: Call<ServiceSchedule>, t: Throwable) {
            parent?.takeIf { it.isAdded }?.onServiceScheduleUpdateFailed()
        }
    }

    companion object {
        private val TAG: String = ServiceScheduleConfirmationFragment::class.java.simpleName

        /** The state the confirmed services are sent with. */
        const val STATE_COMPLETED = "Completed"

        /**
         * The value of ARG_VEHICLE_ID differs from its name, so a caller must use the constant
         * rather than its name.
         */
        private const val ARG_SERVICE_DISTANCE = "ARG_SERVICE_DISTANCE"
        private const val ARG_SERVICE_DISTANCE_UNIT = "ARG_SERVICE_DISTANCE_UNIT"
        private const val ARG_VEHICLE_ID = "VEHICLE_ID"
        private const val ARG_SERVICE_INTERVAL = "ARG_SERVICE_INTERVAL"
        private const val ARG_SERVICE_ITEMS = "ARG_SERVICE_ITEMS"

        /**
         * LOADER_VEHICLE and RC_SERVICE_DATE share the value 1, but one is a loader id and the
         * other a request code, so they do not clash.
         */
        private const val LOADER_VEHICLE = 1
        private const val RC_SERVICE_DATE = 1
        private const val RC_UPDATE_SERVICE_SCHEDULE = 2
    }
}
