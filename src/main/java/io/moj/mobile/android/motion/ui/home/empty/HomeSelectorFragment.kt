/*
 * Lists the user's vehicles and devices on the home screen and sends each list action to another
 * screen. onCreateView sets up the toolbar and a VehiclesDevicesListPresenter over the root view,
 * and onActivityCreated then starts the asset-device loader, whose results arrive in
 * onAssetDeviceMapLoaded. That callback caches the map for the option handlers to look cars up in,
 * and posts an update of the instruction text, the presenter's add flag and the list. The
 * add-device handler and the loader callback share waitForNextLoaderCallback, so the first result
 * after onboarding starts keeps adding disabled.
 */
package io.moj.mobile.android.motion.ui.home.empty

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.callback.GetMojioCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.helper.allowAddingDevice
import io.moj.mobile.android.motion.helper.isOnboardingEnabled
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.home.HomeBaseFragment
import io.moj.mobile.android.motion.ui.onboarding.devices.OnboardingDeviceActivity
import io.moj.mobile.android.motion.ui.settings.cars.edit.CarActivity
import io.moj.mobile.android.motion.ui.settings.devices.list.BaseDevicesListAdapter
import io.moj.mobile.android.motion.ui.settings.devices.list.ListItem
import io.moj.mobile.android.motion.ui.settings.devices.list.VehiclesDevicesListPresenter
import io.moj.mobile.android.motion.util.AssetDeviceUtils
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.MapUtils
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity
import io.moj.mobile.module.utility.android.view.ToolbarUtils

import retrofit2.Call
import retrofit2.Response

class HomeSelectorFragment : HomeBaseFragment(), AssetDeviceMapLoaderCallbacks.Listener,
    GetMojioCallback.Listener, BaseDevicesListAdapter.DeviceListListener {
    private lateinit var root: View
    private lateinit var presenter: VehiclesDevicesListPresenter
    /**
     * Latest loader result, null until the first load; options one and two use it to find the
     * tapped asset by id.
     */
    private var assetDeviceMap: AssetDeviceMap? = null
    /**
     * Set by onOptionThreeClicked just before onboarding starts; while it is true, the next loader
     * result leaves adding disabled, and that result clears it.
     */
    private var waitForNextLoaderCallback: Boolean = false

    private var instructionTV: TextView? = null
    private var refreshLayout: SwipeRefreshLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_home_empty_selector, container, false)

        instructionTV = root.findViewById(R.id.txt_manage_devices_instruction)

        val toolBar = root.findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupMenuNavigation(toolBar, R.attr.bodyTextOneColor)
        ToolbarUtils.setupActionBar(activity as AppCompatActivity, toolBar, true, R.string.onboarding_manage_devices)

        presenter = VehiclesDevicesListPresenter(root, this)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses a loader already registered under this id instead of creating one, so
        // results are delivered again after the fragment is recreated.
        loaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(context!!, this))
    }

    override fun onAssetDeviceMapLoaded(assets: AssetDeviceMap?, isFirstLoad: Boolean) {
        refreshLayout?.isRefreshing = false

        this.assetDeviceMap = assets

        // Posting defers the UI update to the view's message queue; if the fragment has no view by
        // then, nothing is updated.
        view?.post {

            var enableAdd = false
            if (!waitForNextLoaderCallback && context != null) {
                // Only devices whose isMojio is exactly true are counted; a null map passes a null
                // count to allowAddingDevice.
                enableAdd = allowAddingDevice(context!!, assets?.getDevices()?.count { it.isMojio == true })
            }

            context?.let {
                instructionTV?.apply {
                    // A non-empty asset list selects the general info text; a null or empty list
                    // selects the no-vehicle text.
                    text =
                        if (assets?.assets?.isNotEmpty() == true) it.getString(R.string.home_empty_selector_info) else it.getString(
                            R.string.home_empty_selector_info_no_vehicle
                        )
                }
                // The flag is cleared only inside the context block, so it stays set if the
                // context is gone when the post runs.
                waitForNextLoaderCallback = false
                presenter.enableAdd = enableAdd
                presenter.displayDevices(assets)
            }
        }
    }

    /**
     * Starts the plug-in onboarding flow for the tapped device, identified by its IMEI.
     */
    override fun onDeviceSelected(deviceListItem: ListItem.Device, isSimUnavailable: Boolean) {
        context?.let {
            startActivity(OnboardingDeviceActivity.newIntentForPlugIn(it, deviceListItem.device.imei))
        }
    }

    override fun onAssetSelected(assetListItem: ListItem.Asset) {
        context?.let {
            startActivity(HomeActivity.newNormalStateIntent(it, assetListItem.asset.id))
        }
    }

    override fun onOptionOneClicked(asset: ListItem.Asset?, device: ListItem.Device?) {
        assetDeviceMap?.let {
            // The id is looked up in the cached map, so a car that is missing from the latest load
            // opens nothing.
            val car = it.getAsset(asset?.asset?.id!!)
            car?.let {
                trackEvent(Event.HOME_SCREEN_DEVICE_SELECTOR_EDIT_CAR_DEVICE_TAPPED)
                // Request code 0 returns through onActivityResult, which only defers to the
                // superclass.
                startActivityForResult(CarActivity.newIntent(context!!, it.id!!), 0)
            }
        }
    }

    override fun onOptionTwoClicked(asset: ListItem.Asset?, device: ListItem.Device?) {
        context?.let {
            var car: Asset? = null
            assetDeviceMap?.let {
                car = it.getAsset(asset?.asset?.id!!)
                if (car != null) {
                    trackEvent(Event.HOME_SCREEN_DEVICE_SELECTOR_SHARE_CAR_LOCATION_TAPPED)
                }
            }

            // Sharing needs both a name and a valid location; otherwise the tap records at most
            // the event.
            val carName = AssetDeviceUtils.normalizeAssetName(it, car)
            if (carName != null && LocationUtils.isValid(car?.location)) {
                val intent = MapUtils.newGoogleMapShareIntent(
                    it,
                    carName,
                    car?.location!!.lat!!.toFloat(),
                    car?.location!!.lng!!.toFloat()
                )

                context?.let {
                    it.startIntentForMapActivity(intent, TAG)
                }
            }
        }
    }

    override fun onOptionThreeClicked(asset: ListItem.Asset?, device: ListItem.Device?) {
        val context = context
        if (context != null && !context.isOnboardingEnabled) {
            val dialogHelper = dialogHelper
            if (dialogHelper != null) {
                val message = getString(R.string.onboarding_disabled_dialog_message)
                dialogHelper.showErrorMessageDialog(R.string.onboarding_disabled_dialog_title, message, true)
            }
        } else {
            // Example: with 2 Mojio devices and mojios_to_sync at 3, 2 + 1 >= 3 sets the flag;
            // with 1 device, 2 >= 3 is false, so the next load may enable adding.
            val mojioCount = assetDeviceMap?.getDevices()?.count { it.isMojio == true } ?: 0
            val nbMojiosToSync = context?.resources?.getInteger(R.integer.mojios_to_sync) ?: 0
            waitForNextLoaderCallback = (mojioCount + 1) >= nbMojiosToSync
            startActivity(OnboardingDeviceActivity.newIntent(context!!, true))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onApiGetMojioSuccess(mojio: Mojio) {}

    override fun onApiGetMojioError(call: Call<Mojio>, response: Response<Mojio>) {}

    companion object {
        private const val LOADER_ID_ASSET_DEVICE_MAP = 2
        /**
         * Passed as the tag when the map share intent is launched.
         */
        val TAG: String = HomeSelectorFragment::class.java.simpleName

        fun newInstance(): HomeSelectorFragment {
            return HomeSelectorFragment()
        }
    }
}
