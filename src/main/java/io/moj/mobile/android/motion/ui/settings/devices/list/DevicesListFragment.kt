/*
 * Shows the settings list of vehicles and devices and routes taps on its rows. Once the activity
 * exists, a loader delivers the asset-device map to onAssetDeviceMapLoaded. That method keeps the
 * map, counts the devices flagged isMojio to decide whether adding is allowed, and hands the map
 * to the presenter built in onCreateView. Row taps come back through the listener callbacks:
 * settings taps go through openSettings, which needs the kept map to find the device's position,
 * while map and add taps go straight to the settings activity or to onboarding.
 */
package io.moj.mobile.android.motion.ui.settings.devices.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.helper.allowAddingDevice
import io.moj.mobile.android.motion.ui.onboarding.devices.OnboardingDeviceActivity
import io.moj.mobile.android.motion.ui.settings.SettingsFragment

/**
 * The devices screen of the settings: every vehicle with the device plugged into it and the devices
 * in no vehicle. A device opens its settings, or its place on the map; a new device is added
 * through onboarding while the account may take one more.
 */
class DevicesListFragment : SettingsFragment(), AssetDeviceMapLoaderCallbacks.Listener,
    BaseDevicesListAdapter.DeviceListListener {

    override val titleResId: Int
        get() = R.string.nav_devices

    private lateinit var presenter: VehiclesDevicesListPresenter
    /**
     * Kept from the last load so openSettings can find a device's index; it stays null until the
     * first load arrives, and the index is then -1.
     */
    private var assetDeviceMap: AssetDeviceMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_devices_list, container, false)
        view.findViewById<TextView>(R.id.txt_info).setText(R.string.devices_list_info)
        // The presenter has to exist before the loader delivers, since onAssetDeviceMapLoaded uses
        // it; onActivityCreated runs after onCreateView, which keeps this order.
        presenter = VehiclesDevicesListPresenter(view, this, R.string.devices_option_settings, R.string.devices_option_map)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(requireContext(), this))
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // Stored before the context check, so openSettings uses the newest map even if the screen
        // is not redrawn.
        this.assetDeviceMap = assetDeviceMap
        val context = context ?: return
        // Set before displayDevices: the enableAdd setter first redraws the list with the
        // presenter's previous map, then the next line redraws it with the new one.
        presenter.enableAdd = context.allowAddingDevice(assetDeviceMap?.devices?.count { it.isMojio })
        presenter.displayDevices(assetDeviceMap)
    }

    private fun openSettings(device: ListItem.Device?, asset: ListItem.Asset?) {
        val deviceId = device?.device?.id ?: return
        // Position of the device in the loaded device list, e.g. 2 for the third device; -1 when
        // it is not there or no map has loaded.
        val sortedId = assetDeviceMap?.devices?.indexOfFirst { it.id == deviceId } ?: -1
        // A vehicle row's asset id wins; for a device row the device's own assetId is used, which
        // is null for a device in no vehicle.
        settingsActivity.onDeviceSettingsSelected(deviceId, asset?.asset?.id ?: device.device.assetId, sortedId)
    }

    override fun onDeviceSelected(deviceListItem: ListItem.Device, isSimUnavailable: Boolean) {
        openSettings(deviceListItem, null)
    }

    override fun onAssetSelected(assetListItem: ListItem.Asset) {
        // A vehicle with no device gives a null device, so openSettings returns without opening
        // anything.
        openSettings(assetListItem.device?.let { ListItem.Device(it) }, assetListItem)
    }

    override fun onOptionOneClicked(asset: ListItem.Asset?, device: ListItem.Device?) {
        openSettings(device, asset)
    }

    override fun onOptionTwoClicked(asset: ListItem.Asset?, device: ListItem.Device?) {
        val deviceId = device?.device?.id ?: return
        settingsActivity.onShowDeviceOnMapSelected(deviceId)
    }

    override fun onOptionThreeClicked(asset: ListItem.Asset?, device: ListItem.Device?) {
        val context = context ?: return
        // The row passed in is ignored; any tap on this option starts onboarding.
        startActivity(OnboardingDeviceActivity.newIntent(context, true))
    }

    companion object {
        private const val LOADER_ID_ASSET_DEVICE_MAP = 0
    }
}
