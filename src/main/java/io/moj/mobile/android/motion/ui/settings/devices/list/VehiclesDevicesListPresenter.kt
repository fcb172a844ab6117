package io.moj.mobile.android.motion.ui.settings.devices.list

import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration

/**
 * Lists the user's vehicles, each with the device plugged into it, then the devices in no vehicle,
 * and, while [enableAdd], a row to add a device. The list is the recycler under root.
 */
class VehiclesDevicesListPresenter @JvmOverloads constructor(
    root: View,
    listener: BaseDevicesListAdapter.DeviceListListener,
    @StringRes optionOneResId: Int = R.string.devices_option_edit_car,
    @StringRes optionTwoResId: Int = R.string.devices_option_share_location
) {

    private val adapter = BaseDevicesListAdapter(listener, optionOneResId, optionTwoResId)
    private var assetDeviceMap: AssetDeviceMap? = null

    /** Whether the user may add a device now; the list shows its add row only then. */
    var enableAdd: Boolean = false
        set(value) {
            field = value
            displayDevices(assetDeviceMap)
        }

    init {
        root.findViewById<RecyclerView>(R.id.recycler).also {
            it.layoutManager = LinearLayoutManager(root.context)
            it.addItemDecoration(DividerItemDecoration(root.context))
            it.adapter = adapter
        }
    }

    fun displayDevices(assetDeviceMap: AssetDeviceMap?) {
        this.assetDeviceMap = assetDeviceMap
        val items = ArrayList<ListItem>()
        assetDeviceMap?.assets?.forEach { asset ->
            items.add(ListItem.Asset(asset, asset.id?.let { assetDeviceMap.getDeviceWithAssetId(it) }))
        }
        assetDeviceMap?.devices?.filter { it.assetId == null }?.forEach { items.add(ListItem.Device(it)) }
        if (enableAdd) items.add(ListItem.AddDevice)
        adapter.items = items
    }
}
