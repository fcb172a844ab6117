/*
 * Lists vehicles for notification settings through a picker adapter and is abstract, so concrete
 * subclasses build on it. Each resume starts or reattaches the asset-device-map loader, and the
 * loader's results are posted to the view and fed into the adapter. Each resume also fetches the
 * primary user's storage from the API. The recycler view and adapter are set up in onCreateView,
 * before onResume can deliver any data to them.
 */
package io.moj.mobile.android.motion.ui.settings.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.moj.java.sdk.MojioStorageApi
import io.moj.java.sdk.Resource
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.EmptyCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.selector.AssetSelectionPickerAdapter
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration
import io.moj.mobile.android.motion.util.VehicleNameComparator
import io.moj.mobile.module.utility.android.extension.getTAG

import java.util.Comparator

import org.koin.android.ext.android.getKoin

abstract class SettingsAssetListFragment : SettingsFragment(), AssetDeviceMapLoaderCallbacks.Listener,
        AssetSelectionPickerAdapter.OnAssetClickedListener {

    companion object {

        /**
         * Identifies the loader in this fragment's loader manager; calling initLoader again with
         * the same id on later resumes reuses the existing loader instead of creating a new one.
         */
        private const val LOADER_ID_ASSET_DEVICE_MAP = 0

        /**
         * Request code handled by syncData; onResume passes it to trigger the storage fetch.
         */
        private const val REQUEST_CODE_API_GET_STORAGE = 6

    }

    /**
     * Subclasses can read it, but it is assigned only in onCreateView and stays null until the
     * view exists.
     */
    var adapter: AssetSelectionPickerAdapter? = null
        private set

    private var vehicleComparator: Comparator<Vehicle>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings_vehicle_list, container, false)

        val infoTextView = view.findViewById<TextView>(R.id.txt_info)
        infoTextView.setText(R.string.settings_notifications_info)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(context!!))

        adapter = AssetSelectionPickerAdapter(context, this, false, true,
                false, false, false, false)
        recyclerView.adapter = adapter

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        vehicleComparator = VehicleNameComparator(context!!)
    }

    override fun onResume() {
        super.onResume()

        loaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY,
                AssetDeviceMapLoaderCallbacks(context!!, this))

        syncData(REQUEST_CODE_API_GET_STORAGE)
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // Posting runs adapter population on the UI thread; if the view is already destroyed, view
        // is null and the loaded map is dropped.
        view?.post {
            adapter?.populateAssetList(assetDeviceMap)
        }
    }

    override fun syncData(requestCode: Int) {
        // The superclass handling runs first for every request code; only the storage code adds
        // work here.
        super.syncData(requestCode)

        when (requestCode) {
            REQUEST_CODE_API_GET_STORAGE -> {
                // Without a stored primary user id the storage fetch is skipped entirely.
                val primaryUserId = Preference.PRIMARY_USER.getValue(context!!) ?: return
                val storageApi = getKoin().get<MojioStorageApi>()
                // Fetches the storage of the user resource for that id asynchronously, with the
                // response passed through DataPersistingCallback wrapped around an EmptyCallback
                // labelled GetStorage.
                storageApi.getStorage(Resource.USER.path, primaryUserId).enqueue(
                    DataPersistingCallback.wrap(app, EmptyCallback(context, getTAG(), "GetStorage")))
            }
        }
    }
}
