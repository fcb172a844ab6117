/*
 * Lists the repair shops for the vehicle and, when a trouble code was given, loads that code's
 * explanation and estimate. Location and code come from the arguments into the base fragment's
 * fields in onCreate, before the view and adapter that use them are built. syncAll starts both
 * requests on view creation and on pull-to-refresh. Their answers arrive through weakly held
 * callbacks that drop them once the fragment is no longer added. A tapped shop goes to the
 * activity together with whatever code explanation has loaded by then.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.list

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.maps.model.LatLng

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.repairpal.DtcDescription
import io.moj.mobile.android.motion.data.model.repairpal.ServiceDescription
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.features.vehicles.repairpal.RepairpalBaseFragment
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.module.utility.android.extension.string

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * The shops that service the vehicle, nearest first. Opened for a trouble code, it first says what
 * the code means and what fixing it is estimated to cost. A pull on the list asks again.
 */
class RepairpalServicesFragment : RepairpalBaseFragment(), RepairpalServicesAdapter.Listener {

    /**
     * Read lazily from the arguments set by newInstance.
     */
    private val vin: String by lazy { arguments.string(ARG_VIN) }

    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var emptyView: TextView
    private lateinit var dtcView: TextView
    private lateinit var adapter: RepairpalServicesAdapter

    /**
     * Null until the explanation arrives. A shop tapped before then is opened without it.
     */
    private var dtcDescription: DtcDescription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs in onCreate so that onCreateView can already build the origin from location.
        location = arguments?.getParcelable(ARG_LOCATION)
        dtcCode = arguments?.getString(ARG_DTC_CODE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_repairpal_services, container, false)
        refreshLayout = root.findViewById(R.id.refresh_layout)
        emptyView = root.findViewById(R.id.txt_empty)
        dtcView = root.findViewById(R.id.txt_dtc_description)
        // The origin is null when there is no location, and the adapter then hides every distance.
        adapter = RepairpalServicesAdapter(
            location?.let { LatLng(it.latitude, it.longitude) },
            getKoin().get<UnitConversionManager>().distanceUnit,
            this
        )
        root.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@RepairpalServicesFragment.adapter
        }
        // A pull runs the same requests as the first load.
        refreshLayout.setOnRefreshListener { syncAll() }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs each time the view is created, so a recreated view loads its data again.
        syncAll()
    }

    private fun syncAll() {
        syncData(RC_SERVICES)
        // The explanation is asked for only when there is a trouble code.
        if (dtcCode != null) syncData(RC_DTC_DESCRIPTION)
    }

    override fun syncData(requestCode: Int) {
        // Without the API nothing is requested, and the refresh indicator is left as it is.
        val api = getKoin().get<MojioClient>().repairPalApi ?: return
        when (requestCode) {
            RC_SERVICES -> {
                refreshLayout.isRefreshing = true
                // A missing location sends 0.0 for both coordinates.
                api.getServices(vin, location?.latitude ?: 0.0, location?.longitude ?: 0.0)
                    .enqueue(ServicesCallback(this))
            }
            // This request does not touch the refresh indicator; only the shop list drives it.
            RC_DTC_DESCRIPTION -> dtcCode?.let { code ->
                api.getDtcDescription(code, vin).enqueue(DtcDescriptionCallback(this))
            }
        }
    }

    override fun onServiceClicked(service: ServiceDescription) {
        // dtcDescription may still be null here if its answer has not arrived.
        repairpalActivity.onServiceSelected(service, dtcDescription)
    }

    private fun onServicesLoaded(services: List<ServiceDescription>) {
        refreshLayout.isRefreshing = false
        adapter.services = services
        // An empty answer shows the empty text over an empty list.
        emptyView.visibility = if (services.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onServicesFailed() {
        refreshLayout.isRefreshing = false
        // Retry passes RC_SERVICES, so only the shop list is asked for again.
        dialogHelper?.showRetryError(true, RC_SERVICES)
    }

    private fun onDtcDescriptionLoaded(description: DtcDescription) {
        dtcDescription = description
        dtcView.visibility = View.VISIBLE
        // The first line holds the code and its meaning. A second line with the estimated price is
        // added only when the first resolution has one.
        dtcView.text = getString(R.string.repairpal_service_dtc_description, description.code, description.description) +
            (description.resolution?.firstOrNull()?.estimatedPrice?.let { "\n" + getString(R.string.repairpal_service_price, it) } ?: "")
    }

    /** Holds the screen weakly; an answer for a screen that is gone is dropped. */
    private class ServicesCallback(parent: RepairpalServicesFragment) :
        LoggingCallback<List<ServiceDescription>>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<List<ServiceDescription>>, response: Response<List<ServiceDescription>>) {
            val screen = parent?.takeIf { it.isAdded } ?: return
            // A successful answer with no body becomes an empty list and shows the empty text.
            if (response.isSuccessful) screen.onServicesLoaded(response.body().orEmpty()) else screen.onServicesFailed()
        }

        override fun onCallbackFailure(call: Call<List<ServiceDescription>>, t: Throwable) {
            parent?.takeIf { it.isAdded }?.onServicesFailed()
        }
    }

    /** A code RepairPal does not know leaves the list without its explanation. */
    private class DtcDescriptionCallback(parent: RepairpalServicesFragment) :
        LoggingCallback<DtcDescription>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<DtcDescription>, response: Response<DtcDescription>) {
            // Unsuccessful answers and empty bodies are dropped, so the explanation simply stays
            // hidden.
            val description = response.body()?.takeIf { response.isSuccessful } ?: return
            parent?.takeIf { it.isAdded }?.onDtcDescriptionLoaded(description)
        }

        /**
         * Network failures are ignored here, and no retry is offered for the explanation.
         */
        override fun onCallbackFailure(call: Call<DtcDescription>, t: Throwable) {
        }
    }

    companion object {
        private val TAG: String = RepairpalServicesFragment::class.java.simpleName

        private const val ARG_VIN = "ARG_VIN"
        private const val ARG_DTC_CODE = "ARG_DTC_CODE"
        private const val ARG_LOCATION = "ARG_LOCATION"

        /**
         * These are the codes syncData accepts. The retry dialog only ever gets RC_SERVICES.
         */
        private const val RC_SERVICES = 1
        private const val RC_DTC_DESCRIPTION = 2

        fun newInstance(vin: String, dtcCode: String?, location: Location?) = RepairpalServicesFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_VIN, vin)
                putString(ARG_DTC_CODE, dtcCode)
                putParcelable(ARG_LOCATION, location)
            }
        }
    }
}
