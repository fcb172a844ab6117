/*
 * Binds the buttons found under root to the listener and keeps their visibility in step with the
 * map and the sliding panel. The constructor looks up each button once and wires its clicks. After
 * that, HomeMapPresenter's camera moves and the host's setters only change visibility or the
 * selected state. The street view and parking buttons are shown or hidden only here, from the
 * context's settings.
 */
package io.moj.mobile.android.motion.ui.home

import android.view.View
import androidx.core.view.isVisible
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.streetViewEnabled
import io.moj.mobile.android.motion.helper.supportsParking

/**
 * The buttons over the home map: re-center on the vehicle (shown while it is off screen), satellite
 * view, street view, the user's location (a long press frames every vehicle) and parking. They hide
 * while the sliding panel covers the map.
 */
class HomeNormalViewPresenter(root: View, private val listener: OnClickListener) :
    HomeMapPresenter.OnCameraMoveListener {

    /**
     * The host implements these callbacks; each click goes to exactly one of them.
     */
    interface OnClickListener {
        fun onBtnReCenterClicked()
        fun onFabSatelliteViewClicked()
        fun onFabStreetViewClicked()
        fun onFabFocusClicked(longClick: Boolean)
        fun onFabActionClicked()
    }

    private val buttonsContainer: View = root.findViewById(R.id.container_map_buttons)
    private val reCenterButton: View = root.findViewById(R.id.btn_re_center)
    private val satelliteButton: View = root.findViewById(R.id.fab_satellite)
    private val streetViewButton: View = root.findViewById(R.id.fab_street_view)
    private val focusButton: View = root.findViewById(R.id.fab_focus)
    private val actionButton: View = root.findViewById(R.id.fab_action)

    init {
        val context = root.context
        // Stays hidden until a camera move reports the vehicle off screen.
        reCenterButton.isVisible = false
        reCenterButton.setOnClickListener { listener.onBtnReCenterClicked() }
        satelliteButton.setOnClickListener { listener.onFabSatelliteViewClicked() }
        streetViewButton.isVisible = context.streetViewEnabled()
        streetViewButton.setOnClickListener { listener.onFabStreetViewClicked() }
        focusButton.setOnClickListener { listener.onFabFocusClicked(false) }
        // Returning true consumes the long press, so the plain click callback does not also fire.
        focusButton.setOnLongClickListener {
            listener.onFabFocusClicked(true)
            true
        }
        actionButton.isVisible = context.supportsParking()
        actionButton.setOnClickListener { listener.onFabActionClicked() }
    }

    override fun onCameraMove(currentAssetVisible: Boolean) {
        reCenterButton.isVisible = !currentAssetVisible
    }

    fun setUserFocusButtonVisibility(visible: Boolean) {
        focusButton.isVisible = visible
    }

    fun setSatelliteMode(isSatellite: Boolean) {
        // This only marks the button as selected; nothing here changes the map type.
        satelliteButton.isSelected = isSatellite
    }

    fun setPanelState(previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
        // While the panel is being dragged, visibility is left as it was. Once the panel settles,
        // EXPANDED hides the buttons and any other state, null included, shows them.
        if (newState != SlidingUpPanelLayout.PanelState.DRAGGING) {
            buttonsContainer.isVisible = newState != SlidingUpPanelLayout.PanelState.EXPANDED
        }
    }
}
