/*
 * Shows one device's position on a map, with the device's street address in a card above it. The
 * device id comes in through the fragment arguments. A loader then delivers the asset-device map,
 * and the matching device is passed to DeviceMapPresenter, which draws the marker. The device's
 * location is also reverse-geocoded in a background task that fills in the address text. Lifecycle
 * callbacks are forwarded to the presenter. The presenter and geocoder are created in
 * onCreateView, so loader results and lifecycle calls depend on the view already existing.
 */
package io.moj.mobile.android.motion.ui.settings.devices.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.module.utility.android.extension.string
import io.moj.mobile.module.utility.android.location.AndroidGeocoder
import java.lang.ref.WeakReference
import java.util.Locale

class DeviceMapFragment : SettingsFragment(), AssetDeviceMapLoaderCallbacks.Listener {

    override val titleResId: Int = R.string.devices_map_title

    private lateinit var deviceId: String
    private lateinit var presenter: DeviceMapPresenter
    private var geocoder: AndroidGeocoder? = null

    private lateinit var addressTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // deviceId is only assigned when arguments exist. A fragment not built through newInstance
        // would throw on the first read of deviceId in onAssetDeviceMapLoaded.
        arguments?.let { deviceId = it.string(ARG_DEVICE_ID) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateView, so presenter and geocoder are already set when results
        // arrive. If a loader with this id already exists, it is reused rather than restarted.
        loaderManager.initLoader(
            LOADER_ID_DEVICE, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(context!!, this)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_device_map, container, false)

        view.findViewById<CardView>(R.id.container_address).visibility = View.VISIBLE
        addressTextView = view.findViewById(R.id.txt_address)

        val mapView = view.findViewById<MapView>(R.id.map)
        // A new presenter is built on every view creation, and savedInstanceState lets its MapView
        // restore the camera and map state.
        presenter = DeviceMapPresenter(mapView, savedInstanceState)
        geocoder = AndroidGeocoder(view.context, Locale.getDefault())

        return view
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // If the map is null or has no device with this id, nothing on screen changes.
        assetDeviceMap?.getDevice(deviceId)?.let { device ->
            presenter.displayDeviceMarker(device)

            val location = device.location
            if (location != null) {
                // Each delivered load starts a fresh lookup. The geocoder is never null here
                // because onCreateView set it before the loader could deliver.
                ReverseGeocodeTask(this, geocoder!!, location.toLatLng()).execute()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        presenter.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The MapView belongs to the view, so it is destroyed with the view and not with the
        // fragment.
        presenter.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This also runs while the fragment has no view, for example after onDestroyView. In that
        // case the presenter's MapView is already destroyed, so saving is skipped.
        if (view != null) presenter.onSaveInstanceState(outState)
    }

    // Holds the fragment weakly so a pending lookup doesn't keep it alive
    private class ReverseGeocodeTask(parent: DeviceMapFragment, geocoder: AndroidGeocoder, position: LatLng) :
        ReverseGeocoderAsyncTask(geocoder, position) {

        private val parentRef = WeakReference(parent)

        /**
         * A null or empty result leaves any earlier address text in place.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            parentRef.get()?.let { parent ->
                if (!result.isNullOrEmpty()) {
                    parent.addressTextView.text = result
                }
            }
        }
    }

    companion object {

        private const val ARG_DEVICE_ID = "ARG_DEVICE_ID"

        private const val LOADER_ID_DEVICE: Int = 0

        /**
         * This is the only shown way to set ARG_DEVICE_ID, which onCreate reads back.
         */
        fun newInstance(deviceId: String): DeviceMapFragment {
            val args = Bundle()
                .apply { putString(ARG_DEVICE_ID, deviceId) }

            return DeviceMapFragment().apply { arguments = args }
        }
    }
}
