/*
 * Shows the vehicle list in a RecyclerView fed by a loader. onActivityCreated starts the
 * asset/device map loader, and each delivered load calls onAssetDeviceMapLoaded. That method
 * pushes the assets and the stored selected asset id into the adapter. Row taps come back through
 * the adapter's listener and are forwarded to AssetSelectorActivity: a pick passes the asset's id,
 * an edit passes the vehicle's id.
 */
package io.moj.mobile.android.motion.ui.home.selector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.BaseFragment

/**
 * The list of AssetSelectorActivity: the user's vehicles from the database, kept up to date while
 * it shows. Picking one hands its id to the activity, which returns it to the home screen.
 */
class AssetSelectionFragment : BaseFragment(), AssetDeviceMapLoaderCallbacks.Listener,
    AssetSelectionPickerAdapter.OnAssetPickedListener {

    /**
     * Held by the fragment rather than the view, so a recreated view is given the same adapter and
     * its current list.
     */
    private val adapter = AssetSelectionPickerAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_asset_selection, container, false)
        val recycler = root.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(root.context)
        recycler.adapter = adapter
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses an existing loader with this id, so after a configuration change the
        // callbacks are reattached instead of a second loader being made. context!! requires the
        // fragment to be attached at this point.
        loaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(context!!, this))
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // A load delivered after detach is dropped. A null map empties the list.
        val context = context ?: return
        adapter.setAssets(assetDeviceMap?.assets ?: emptyList(), Preference.SELECTED_ASSET.getValue(context))
    }

    override fun onAssetPicked(asset: Asset) {
        // An asset without an id, or a host that is not AssetSelectorActivity, makes the tap do
        // nothing.
        asset.id?.let { (activity as? AssetSelectorActivity)?.onAssetSelected(it) }
    }

    override fun onAssetEditClicked(asset: Asset) {
        // The id passed is the vehicle's, not the asset's, and an asset with no vehicle is
        // ignored.
        asset.vehicle?.vehicle?.id?.let { (activity as? AssetSelectorActivity)?.onVehicleEditClicked(it) }
    }

    companion object {
        private const val LOADER_ID_ASSET_DEVICE_MAP = 0

        fun newInstance(): AssetSelectionFragment = AssetSelectionFragment()
    }
}
