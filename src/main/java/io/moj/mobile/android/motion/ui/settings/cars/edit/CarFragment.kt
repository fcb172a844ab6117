/*
 * Abstract base for the car-editing screens. When the activity is created it starts the
 * asset-device-map loader, and subclasses receive the result through the abstract
 * onAssetDeviceMapLoaded. syncData takes a request code and starts the refresh spinner. For the
 * get-vehicles code it fetches vehicles from the REST client through a callback chain that
 * persists the data and reports back to this fragment. The delete callbacks stop the spinner.
 * refreshLayout is optional and is null-checked before each use, while selectedVehicle must be
 * assigned by a subclass before it is read.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.os.Bundle
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.ListResponse
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DeleteEntityCallback
import io.moj.mobile.android.motion.data.callback.GetVehiclesCallback
import io.moj.mobile.android.motion.data.callback.GetVehiclesDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.home.selector.AssetSelectorActivity
import io.moj.mobile.module.utility.android.view.SwipeRefreshLayoutUtils

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

abstract class CarFragment : BaseFragment(), AssetDeviceMapLoaderCallbacks.Listener, DeleteEntityCallback.Listener, GetVehiclesCallback.Listener {

    companion object {
        /**
         * Loader ids and request codes are separate number spaces, so sharing the value 0 with
         * REQUEST_ID_GET_VEICLES does not clash.
         */
        internal val LOADER_ID_ASSET_DEVICE_MAP = 0

        /**
         * Request codes for syncData; the same code is handed to GetVehiclesCallback so the reply
         * can be matched to its request.
         */
        internal val REQUEST_ID_GET_VEICLES = 0
        internal var REQUEST_ID_DELETE_VEHICLE = 1
    }

    /**
     * Stays null when a subclass has no swipe layout, which is why each use is guarded.
     */
    internal var refreshLayout: SwipeRefreshLayout? = null

    /**
     * Reading this before a subclass assigns it throws UninitializedPropertyAccessException.
     */
    internal lateinit var selectedVehicle: DecoratedVehicle

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // initLoader reattaches to an existing loader with the same id after recreation instead of
        // starting a new one; context!! throws if the fragment is detached.
        loaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY,
                AssetDeviceMapLoaderCallbacks(context!!, this))
    }

    protected override fun syncData(requestCode: Int) {
        if (refreshLayout != null) {
            SwipeRefreshLayoutUtils.startRefreshing(refreshLayout!!)
        }
        if (requestCode == REQUEST_ID_GET_VEICLES) {
            // Throws if the client returns no REST interface; app!! below likewise requires the
            // application to be set.
            val restApi = getKoin().rootScope.get<MojioClient>().rest()!!
            val call = restApi.getVehicles()
            call.enqueue(GetVehiclesDataPersistingCallback(context, app!!,
                    GetVehiclesCallback(this, REQUEST_ID_GET_VEICLES, false)))
        } else if (requestCode == REQUEST_ID_DELETE_VEHICLE) {
            Toast.makeText(context, "PA-270", Toast.LENGTH_SHORT).show()
        }
    }

    abstract override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean)

    /**
     * Both the success and the error path stop the spinner that syncData started, so it never
     * keeps spinning after a reply.
     */
    override fun onApiDeleteSuccess(requestCode: Int, response: Response<Void>) {
        if (refreshLayout != null) {
            refreshLayout!!.setRefreshing(false)
        }
    }

    override fun onApiDeleteError(requestCode: Int, response: Response<Void>) {
        if (refreshLayout != null) {
            refreshLayout!!.setRefreshing(false)
        }
    }

    /**
     * Returns null when the host is any other activity, so callers must handle null.
     */
    protected fun getAssetSelectorActivityActivity(): AssetSelectorActivity? {
        val activity = activity
        return if (activity is AssetSelectorActivity) {
            activity as AssetSelectorActivity?
        } else null
    }

    /**
     * Does nothing when the host is not an AuthenticatedActivity.
     */
    protected fun setTitle(title: String) {
        val activity = activity
        if (activity is AuthenticatedActivity) {
            (activity as AuthenticatedActivity).setToolbarTitle(title)
        }
    }

    override fun onApiGetVehiclesSuccess(vehicles: List<Vehicle>) {

    }

    override fun onApiGetVehiclesError(call: Call<ListResponse<Vehicle>>, response: Response<ListResponse<Vehicle>>) {

    }
}
