/*
 * Shows one tab of a vehicle's service schedule, either upcoming or completed intervals, chosen by
 * the Type stored in the arguments. onCreateView builds the presenter that owns the list,
 * onViewCreated starts a loader whose result sets the title, and each onResume requests the
 * schedule again. The API callback filters the intervals to this tab's Type and hands them to the
 * presenter. Taps on a row go to the hosting ServiceScheduleActivity together with the vehicle id.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.GetServiceScheduleCallback
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.data.model.ServiceInterval
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.ServiceScheduleActivity
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.extension.int
import io.moj.mobile.module.utility.android.extension.setSubtitle
import io.moj.mobile.module.utility.android.extension.setTitleSupport
import io.moj.mobile.module.utility.android.extension.string
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

class ServiceScheduleListFragment :
    BaseFragment(),
    ServiceScheduleListAdapter.Listener,
    GetServiceScheduleCallback.Listener,
    VehicleLoaderCallbacks.Listener {

    /**
     * Created in onCreateView; the success callback writes through it, so it is set only once the
     * view exists.
     */
    private lateinit var presenter: ServiceScheduleListPresenter

    private val vehicleId: String by lazy { arguments.string(ARG_VEHICLE_ID) }
    /**
     * Rebuilt from the ordinal saved by newInstance, so 1 maps to COMPLETED and the enum order
     * must not change.
     */
    val type: Type by lazy {
        val ordinal = arguments.int(ARG_TYPE, -1)
        Type.values()[ordinal]
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_service_schedule_list, container, false)
        presenter = ServiceScheduleListPresenter(view, this)
        setSubtitle(context?.getString(R.string.service_schedule))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = VehicleLoaderCallbacks.newArguments(vehicleId)
        loaderManager.initLoader(LOADER_VEHICLE, args, VehicleLoaderCallbacks(context!!, this))
    }

    override fun onResume() {
        super.onResume()
        // Refetches on every resume, not only on first creation, so returning to the tab reloads
        // the schedule.
        syncData(SYNC_SERVICE_SCHEDULES)
    }

    override fun onVehicleLoaded(vehicle: Vehicle?) {
        context?.let { setTitleSupport(VehicleUtils.normalizeVehicleName(it, vehicle)) }
    }

    override fun onItemClicked(item: ServiceInterval) {
        // The interval's distanceKey serves as the details id; if the host is not a
        // ServiceScheduleActivity the tap does nothing.
        val detailsId = item.distanceKey
        (activity as? ServiceScheduleActivity)?.onServiceScheduleDetailsSelected(detailsId, vehicleId)
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            SYNC_SERVICE_SCHEDULES -> {
                val call = getKoin().get<MojioClient>().serviceScheduleApi?.getServiceSchedules(vehicleId)
                call!!.enqueue(GetServiceScheduleCallback(this, requestCode))
            }
        }
    }

    /**
     * An interval is kept only when its completed flag matches the tab, so on UPCOMING a completed
     * interval fails both clauses and is dropped. A null schedule or interval list leaves the list
     * unchanged, while an empty match still replaces it with an empty list.
     */
    override fun onApiGetServiceScheduleSuccess(serviceSchedule: ServiceSchedule?) {
        // Only show the intervals that belong to this tab
        serviceSchedule?.serviceIntervals
                ?.filter { it.completed && type == Type.COMPLETED || !it.completed && type == Type.UPCOMING }
                ?.also(presenter::setServiceIntervals)
    }

    override fun onApiGetServiceScheduleError(call: Call<ServiceSchedule>?, response: Response<ServiceSchedule>?) {
    }

    companion object {
        private const val ARG_TYPE = "ARG_TYPE"
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        /**
         * Loader ids and sync request codes are separate spaces, so both being 1 does not collide.
         */
        private const val LOADER_VEHICLE = 1
        private const val SYNC_SERVICE_SCHEDULES = 1

        fun newInstance(type: Type, vehicleId: String) = ServiceScheduleListFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_TYPE, type.ordinal)
                putString(ARG_VEHICLE_ID, vehicleId)
            }
        }
    }

    enum class Type(@StringRes val titleRes: Int, val completed: Boolean) {
        UPCOMING(R.string.service_schedule_tab_upcoming, false),
        COMPLETED(R.string.service_schedule_tab_completed, true)
    }
}
