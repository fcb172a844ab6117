/*
 * Shows a Street View panorama centred on a LatLng carried in the fragment arguments. newInstance
 * stores the location. onCreateView inflates the layout and creates the StreetViewPanoramaView,
 * and onViewCreated requests the panorama asynchronously. When the panorama is ready, its position
 * is set from the arguments. StreetViewPanoramaView needs its host to forward lifecycle events, so
 * each lifecycle callback below passes the matching call on to the view after calling super.
 */
package io.moj.mobile.android.motion.ui.shared.streetview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.StreetViewPanoramaView
import com.google.android.gms.maps.model.LatLng

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseFragment

class StreetViewFragment : BaseFragment(), OnStreetViewPanoramaReadyCallback {

    /**
     * Set in onCreateView; every use is null-safe, so a callback that runs while it is unset does
     * nothing.
     */
    private var streetViewPanoramaView: StreetViewPanoramaView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutInflater = LayoutInflater.from(context)
        val root = layoutInflater.inflate(R.layout.fragment_street_view, null, false)
        streetViewPanoramaView = root.findViewById(R.id.panoramaView)
        // Passing the saved state lets the view restore its own state when the fragment is
        // recreated.
        streetViewPanoramaView?.onCreate(savedInstanceState)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        streetViewPanoramaView?.getStreetViewPanoramaAsync(this)
    }

    /**
     * The location is read from the arguments that newInstance writes, so the fragment has to be
     * created through newInstance.
     */
    override fun onStreetViewPanoramaReady(streetViewPanorama: StreetViewPanorama?) {
        streetViewPanorama?.setPosition(
            arguments?.getParcelable<LatLng>(EXTRA_LOCATION)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        streetViewPanoramaView?.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        streetViewPanoramaView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        streetViewPanoramaView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        streetViewPanoramaView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        streetViewPanoramaView?.onLowMemory()
    }

    override fun onStart() {
        super.onStart()
        streetViewPanoramaView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        streetViewPanoramaView?.onStop()
    }

    companion object {

        private const val EXTRA_LOCATION = "EXTRA_LOCATION"

        fun newInstance(location: LatLng): StreetViewFragment {
            val args = Bundle().apply {
                putParcelable(EXTRA_LOCATION, location)
            }
            return StreetViewFragment().apply {
                arguments = args
            }
        }
    }
}
