/*
 * Lists decorated vehicles from a DecoratedVehicleMapLoader in a CarListAdapter. The adapter is
 * built in onCreateView, before the loader starts in onActivityCreated, so results always have an
 * adapter to go to. A tap hands the vehicle and the injected MojioClient to
 * AllstateStartFlowHelper, which runs the rest of the start flow.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.vehicles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleMapLoader
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.AllstateStartFlowHelper
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.BaseAllstateFragment
import org.koin.android.ext.android.get

/**
 * The car a roadside request is for, when the flow starts without one: picking a car checks its
 * roadside account and goes on to the services.
 */
class RoadsideVehicleListFragment : BaseAllstateFragment(), CarListAdapter.OnItemSelectedListener {

    /**
     * Replaced with each new view, and loader results always go to the current adapter.
     */
    private lateinit var adapter: CarListAdapter

    override fun getTitleResId(): Int = R.string.roadside_assistance_title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_roadside_vehicle_list, container, false)
        adapter = CarListAdapter(requireContext(), this)
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@RoadsideVehicleListFragment.adapter
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When a loader with this id already exists, initLoader reuses it and delivers its last
        // list again to the new adapter after the view is recreated.
        loaderManager.initLoader(LOADER_ID_VEHICLES, Bundle.EMPTY, vehiclesLoaderCallbacks)
    }

    override fun onVehicleSelected(vehicle: DecoratedVehicle) {
        // Each tap builds a new helper, so two quick taps start the flow twice.
        AllstateStartFlowHelper(this, get<MojioClient>(), vehicle).startFlow()
    }

    private val vehiclesLoaderCallbacks = object : LoaderManager.LoaderCallbacks<List<DecoratedVehicle>> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<DecoratedVehicle>> =
            DecoratedVehicleMapLoader(requireContext())

        override fun onLoadFinished(loader: Loader<List<DecoratedVehicle>>, data: List<DecoratedVehicle>?) {
            // A null result clears the list.
            adapter.setVehicles(data ?: emptyList())
        }

        // On reset the adapter keeps the vehicles it was last given.
        override fun onLoaderReset(loader: Loader<List<DecoratedVehicle>>) {}
    }

    companion object {
        private const val LOADER_ID_VEHICLES = 0

        fun newInstance() = RoadsideVehicleListFragment()
    }
}
