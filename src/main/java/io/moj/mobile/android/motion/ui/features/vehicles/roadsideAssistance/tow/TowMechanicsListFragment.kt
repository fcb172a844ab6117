/*
 * Shows a list of tow destinations near the vehicle for a roadside tow request and passes the
 * chosen one to the hosting activity. The request arrives as a parcelable argument. Once the
 * activity exists, retrieveData starts a loader for the vehicle's asset map and a Retrofit call
 * for destinations. The loader path finds the vehicle's location and loads its marker image
 * through Picasso, whose callback gives the online-status bitmap to the adapter. The Retrofit path
 * fills the adapter through a weakly held callback and then either dismisses the shared progress
 * dialog or shows the failure dialog.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.tow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.allstate.AllstateTowAddress
import io.moj.mobile.android.motion.data.model.allstate.AllstateTowDestination
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.BaseAllstateFragment
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.shared.AssetStatus
import io.moj.mobile.android.motion.ui.shared.PicassoLoadBubbleIconsTarget
import io.moj.mobile.android.motion.ui.shared.PicassoLoadTarget
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.extension.loadFrom
import io.moj.mobile.module.utility.android.extension.getTAG

import java.lang.ref.WeakReference
import java.util.HashMap

import org.koin.android.ext.android.get

import retrofit2.Call
import retrofit2.Response

class TowMechanicsListFragment : BaseAllstateFragment(),
    AssetDeviceMapLoaderCallbacks.Listener, TowMechanicsListAdapter.OnItemSelectedListener, View.OnClickListener {

    /**
     * Picasso comes from Koin with debug indicators turned off. It is resolved lazily on first
     * use, which happens only after the asset map has loaded.
     */
    private val picasso: Picasso by lazy {
        get<Picasso>().apply {
            setIndicatorsEnabled(false)
        }
    }

    private lateinit var recycler: RecyclerView

    private lateinit var adapter: TowMechanicsListAdapter

    override fun getTitleResId(): Int
        = R.string.roadside_assistance_tow_request

    /**
     * Kept in a field so the target stays strongly referenced while the image loads, because
     * Picasso holds targets weakly and the callback could otherwise be lost.
     */
    private var vehicleImageTarget: PicassoLoadBubbleIconsTarget<*>? = null
    private var allstateRequest: AllstateRequest? = null
    /**
     * Set in onAssetDeviceMapLoaded before the image load starts, so the image callback reads it
     * already filled.
     */
    private var vehicleLatLng: LatLng? = null

    private val vehicleImageLoadCallback = object : PicassoLoadTarget.Callback {

        // Only the ONLINE-status bitmap is used. If the map lacks that entry, null is passed along
        // with the location.
        override fun onBitmapsLoaded(asset: Asset, bitmapMap: HashMap<AssetStatus, Bitmap?>) {
            adapter.addVehicleMarkerData(bitmapMap[AssetStatus.ONLINE], vehicleLatLng)
        }

        override fun context(): Context? {
            return context
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The arguments must carry a request built by newArguments, because the next line
        // dereferences it with !! and throws otherwise. The service type is then forced to TOW
        // whatever the caller set.
        allstateRequest = arguments?.getParcelable(ARG_ALLSTATE_REQUEST)
        allstateRequest!!.serviceType = AllstateServiceType.TOW
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tow_destination, container, false)

        // The fragment itself is the selection listener, so taps on list items arrive in
        // onItemSelected.
        adapter = TowMechanicsListAdapter(context!!, this)

        recycler = view.findViewById(com.metropcs.metrosmartride.R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        val tvSearchHere = view.findViewById<TextView>(R.id.search_here)
        tvSearchHere.setOnClickListener(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loading waits until the activity exists, since both the loader and the network callback
        // need a context.
        retrieveData()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Tapping the search-here text hands the current request to the host activity's
            // tow-elsewhere flow. Nothing happens when the request or the activity is null.
            R.id.search_here -> allstateRequest?.let {
                allstateActivity?.onTowElseWhere(it)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_DISCARD -> if (resultCode == Activity.RESULT_OK) {
                // A confirmed discard returns to the home screen in its normal state.
                startActivity(HomeActivity.newNormalStateIntent(context!!, null))
            }
            // For REQUEST_CODE_CALL_ALLSTATE, any result other than RESULT_OK reloads the
            // destination list and returns early, so super never sees that case. RESULT_OK falls
            // through to super.
            REQUEST_CODE_CALL_ALLSTATE -> if (resultCode != Activity.RESULT_OK) {
                getTowDestinations()
                return
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * When both the destination's location and its latLng exist, they are copied into the request
     * as the tow destination. The service info colour is set to the request's colour name, falling
     * back to AssetColor.DEFAULT when none is set.
     */
    override fun onItemSelected(allstateTowDestination: AllstateTowDestination) {
        allstateRequest?.let {
            if (allstateTowDestination.getLocation() != null
                && allstateTowDestination.getLocation()!!.latLng != null) {
                allstateRequest!!.setTowDestination(allstateTowDestination.getLocation()!!.latLng)
            }

            val serviceRequestInfo = allstateRequest!!.serviceRequestInfo
            val assetColor = allstateRequest!!.color
            val s = assetColor?.name ?: AssetColor.DEFAULT.name
            serviceRequestInfo.color = s

            // In modification mode, the picked name and address go back as an extra on the host
            // activity's intent and the screen pops. Otherwise, the request and address move
            // forward to the car-info step.
            val modification = arguments!!.getBoolean(ARG_ALLSTATE_REQUEST_MODIFICATION)
            if (modification) {
                allstateActivity?.intent?.putExtra(
                    EXTRA_TOW_LOCATION,
                    AllstateTowAddress(allstateTowDestination.name, allstateTowDestination.address)
                )
                allstateActivity?.onBackPressed()
            } else {
                allstateActivity?.onProvideCarInfo(allstateRequest!!, AllstateTowAddress(allstateTowDestination.name, allstateTowDestination.address))
            }
        }
    }

    /**
     * Runs on each loader delivery. Only when the map, the request's vehicle asset and that
     * asset's location are all present does it store the coordinates and start the marker image
     * load. Any missing piece silently skips the marker.
     */
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        if (assetDeviceMap != null) {
            val asset = assetDeviceMap.getAsset(allstateRequest!!.vehicleId)
            if (asset != null) {
                val location = asset
                        .vehicle
                        ?.vehicle
                        ?.getLocation()
                if (location != null) {
                    vehicleLatLng = LatLng(location.lat.toDouble(), location.lng.toDouble())

                    vehicleImageTarget =
                            PicassoLoadBubbleIconsTarget(vehicleImageLoadCallback, asset, MapMarkerUtils.IconSize.THUMB)
                    picasso.loadFrom(asset.displayDetails, vehicleImageTarget)
                }
            }
        }
    }

    private fun retrieveData() {
        // The vehicle loader starts only when the request names a vehicle, while destinations are
        // requested regardless.
        if (allstateRequest?.vehicleId != null) {
            loaderManager.initLoader(
                LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY,
                AssetDeviceMapLoaderCallbacks(context!!, this)
            )
        }

        getTowDestinations()
    }

    /**
     * Needs both the request and its vehicle location; without a location no call is made and no
     * progress dialog appears. Destinations are searched around that location, and the same
     * coordinates are passed as the origin with the result list.
     */
    private fun getTowDestinations() {
        allstateRequest?.let { request ->
            request.vehicleLocation?.let { location ->
                get<MojioClient>().allstateApi?.let {
                    it.getTowDestinations(
                        request.mojioId,
                        location.latitude,
                        location.longitude
                    )
                        ?.enqueue(TowDestinationCallback(this, LatLng(location.latitude, location.longitude)))
                }
                dialogHelper?.showProgress(R.string.roadside_assistance_tow_destination_retrieval_progress)
            }
        }
    }

    /**
     * Shared failure path: hides the progress dialog and shows a dialog with retry and call
     * buttons, with this fragment as its target.
     */
    private fun onRequestFailure() {
        dialogHelper?.dismissProgress()
        showCallAllstateDialog(
            this,
            R.string.allstate_error_service_unable_to_get_tow_destination_title,
            R.string.allstate_error_service_unable_to_get_tow_destination_msg,
            R.string.retry,
            R.string.roadside_assistance_call_allstate
        )
    }

    /**
     * Holds the fragment through a WeakReference so a pending network call does not keep a
     * destroyed fragment alive. Once the fragment is collected, every response is dropped.
     */
    private class TowDestinationCallback (parent:TowMechanicsListFragment, private val origin: LatLng) : LoggingCallback<List<AllstateTowDestination>>(parent.context, getTAG(parent)) {
        private val parentRef: WeakReference<TowMechanicsListFragment?> = WeakReference(parent)

        override fun onCallbackResponse(call: Call<List<AllstateTowDestination>>, response: Response<List<AllstateTowDestination>>) {
            val parent = parentRef.get()
            parent?.let {
                // A successful response with a body loads the list into the adapter and hides the
                // progress dialog. A non-success HTTP status goes to the failure dialog.
                if (response.isSuccessful) {
                    val destinations = response.body()
                    if (destinations != null) {
                        parent.adapter.loadList(destinations, origin)
                        val dialogHelper = parent.dialogHelper
                        if (dialogHelper != null) {
                            dialogHelper.dismissProgress()
                            return
                        }
                    }
                    // Reached when the body is missing or no dialog helper is available
                    parent.onRequestFailure()
                } else {
                    parent.onRequestFailure()
                }
            }
        }

        override fun onCallbackFailure(call: Call<List<AllstateTowDestination>>, t: Throwable) {
            val parent = parentRef.get()
            // Network or conversion errors also end in the failure dialog, unless the fragment has
            // already been collected.
            parent?.onRequestFailure()
        }
    }

    companion object {
        private val TAG = TowMechanicsListFragment::class.java.simpleName

        private const val ARG_ALLSTATE_REQUEST = "ARG_ALLSTATE_REQUEST"
        private const val ARG_ALLSTATE_REQUEST_MODIFICATION = "ARG_ALLSTATE_REQUEST_MODIFICATION"

        /**
         * Loader ID within this fragment's loader manager; the same ID reconnects to an existing
         * loader rather than creating a new one.
         */
        private const val LOADER_ID_ASSET_DEVICE_MAP = 0

        private const val EXTRA_TOW_LOCATION = "EXTRA_TOW_LOCATION"

        private const val REQUEST_CODE_DISCARD = 0

        /**
         * Creates the fragment with its required arguments. Use this rather than the bare
         * constructor, because onCreate expects the request argument to be present.
         */
        fun newInstance(allstateRequest: AllstateRequest, isModification: Boolean): TowMechanicsListFragment {
            val fragment = TowMechanicsListFragment()
            fragment.arguments = newArguments(allstateRequest, isModification)
            return fragment
        }

        /**
         * Builds the argument bundle without creating a fragment. The keys match those read in
         * onCreate and onItemSelected.
         */
        fun newArguments(allstateRequest: AllstateRequest, isModification: Boolean): Bundle {
            val args = Bundle()
            args.putParcelable(ARG_ALLSTATE_REQUEST, allstateRequest)
            args.putBoolean(ARG_ALLSTATE_REQUEST_MODIFICATION, isModification)
            return args
        }
    }

}
