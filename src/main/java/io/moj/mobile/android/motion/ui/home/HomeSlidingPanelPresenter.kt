/*
 * Binds the header of a SlidingUpPanelLayout (title, subtitle, offline mark, last-updated text,
 * menu and selector buttons, drag handle, back arrow) to the selected asset and device. Map
 * touches, the panel's slide offset and its state changes all route into this presenter, which
 * moves the panel between states, fades and shifts header views, and re-renders the subtitle. The
 * first non-null asset adds an OverviewFragment into the pager container through the listener's
 * FragmentManager, and later asset changes are forwarded to that fragment by tag. Each subtitle
 * render ends by invoking the SlidingPanelRefresher, whose callbacks onStop resets, and a
 * reverse-geocode task may overwrite the subtitle once it finishes.
 */
package io.moj.mobile.android.motion.ui.home

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.maps.model.LatLng
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask
import io.moj.mobile.android.motion.ui.features.common.overview.OverviewFragment
import io.moj.mobile.android.motion.ui.features.common.overview.OverviewScreen
import io.moj.mobile.android.motion.util.AssetDeviceUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.common.TimeUtils
import io.moj.mobile.module.utility.android.location.AndroidGeocoder
import io.moj.mobile.module.utility.android.view.ViewUtils

import java.lang.ref.WeakReference
import java.util.Locale

@SuppressLint("SetTextI18n")
open class HomeSlidingPanelPresenter(
    root: View,
    protected val listener: OnSlidingPanelEventListener,
    toolbarListener: HomeToolbarPresenter.OnClickListener,
    protected val slidingUpPanelLayout: SlidingUpPanelLayout
) : HomeMapPresenter.TouchListener, ViewPager.OnPageChangeListener, SlidingRefresherCallback {

    protected val context: Context = root.context

    protected val statusBarSpace: View = root.findViewById(R.id.view_status_bar_buffer)

    protected val dragHandleView: View = root.findViewById(R.id.view_drag_handle)
    protected val downArrowImageView: View = root.findViewById(R.id.back_button)
    private val descriptionContainer: View = root.findViewById(R.id.container_description)
    private val titleTextView: TextView = root.findViewById(R.id.txt_title)
    protected val titleOfflineTextView: TextView = root.findViewById(R.id.txt_title_offline_mark)
    protected val lastUpdatedTextView: TextView = root.findViewById(R.id.txt_title_last_updated)
    protected val subtitleTextView: TextView = root.findViewById(R.id.txt_subtitle)
    private val menuButton = root.findViewById<View>(R.id.btn_menu)
    private val selectorButton = root.findViewById<View>(R.id.btn_selector)
    private val pagerContentContainer: View = root.findViewById(R.id.container_pager_content)

    /**
     * Receives this presenter as its SlidingRefresherCallback, so updateSlidingPanel is the hook
     * it can call. It is invoked at the end of every asset subtitle render and reset in onStop.
     */
    protected val descriptionPanelRefresher = SlidingPanelRefresher(this)

    /**
     * Extra top space in dp beyond the first 24, stored by setCutoutTopPadding; zero means
     * onPanelSlide treats the device as having no notch.
     */
    private var cutoutTopPadding = 0

    /**
     * Never reset, so the overview fragment is added at most once per presenter.
     */
    private var overviewShown = false

    /**
     * Looked up by tag on each access; null until the fragment transaction has run or when the
     * listener has no FragmentManager.
     */
    private val overviewScreen: OverviewScreen?
        get() = (listener.fragmentManager()?.findFragmentByTag(OverviewFragment.TAG) as? OverviewScreen)

    /**
     * The setter calls showOverview, which reads device, so callers assign device before asset.
     */
    protected var asset: Asset? = null
        set(asset) {
            field = asset
            showOverview()
        }

    /**
     * The subtitle depends on the trip, so a new trip re-renders it for the current asset.
     */
    var currentTrip: Trip? = null
        set(currentTrip) {
            field = currentTrip
            this.asset?.let {
                setSubtitle(it)
            }
        }

    protected var device: Device? = null

    init {
        downArrowImageView.setOnClickListener {
            slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.ANCHORED
        }

        // Only the collapsed header container starts a drag, so touches in the pager content don't
        // move the panel.
        slidingUpPanelLayout.setDragView(R.id.container_collapsed_view)
        slidingUpPanelLayout.coveredFadeColor = ContextCompat.getColor(context, R.color.dark_grey)
    }

    /**
     * Tapping empty map collapses the panel from any other state and tracks the event; an already
     * collapsed panel is left alone and nothing is tracked.
     */
    override fun onMapNoMarkerTouched() {
        if (slidingUpPanelLayout.panelState != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            Event.HOME_SCREEN_MAP_FULLSCREEN_TAPPED.track(context)
            slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
    }

    /**
     * A null asset is ignored. When the same asset and device ids arrive while the panel is
     * anchored, only the text is refreshed and the fields are not reassigned. If either stored
     * value or the incoming device is null, the full update runs and device may become null.
     */
    override fun onAssetSelected(asset: Asset?, device: Device?) {
        if (asset != null) {
            if (this.asset != null && this.device != null && device != null) {
                if (this.asset!!.id == asset.id && this.device!!.id == device.id &&
                    slidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    setTitle(asset)
                    setSubtitle(asset)
                    return
                }
            }
            // Device first, because assigning asset triggers showOverview, which passes device?.id
            // to the fragment.
            this.device = device
            this.asset = asset

            setTitle(asset)
            setSubtitle(asset)
        }
    }

    /**
     * Toggles on the selected marker: any non-anchored state moves to ANCHORED, and a second tap
     * while anchored collapses the panel and tracks the fullscreen event.
     */
    @CallSuper
    override fun onMapMarkerTouched(asset: Asset?, device: Device?) {
        asset ?: return
        if (slidingUpPanelLayout.panelState != SlidingUpPanelLayout.PanelState.ANCHORED) {
            slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.ANCHORED
        } else if (slidingUpPanelLayout.panelState != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            Event.HOME_SCREEN_MAP_FULLSCREEN_TAPPED.track(context)
            slidingUpPanelLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
    }

    @CallSuper
    override fun isSlidingCollapsed(): Boolean {
        return slidingUpPanelLayout.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    /**
     * slideOffset runs from collapsed toward 1 when fully expanded; the handle hides above 0.95
     * and every other header view is derived from the same offset below.
     */
    @CallSuper
    open fun onPanelSlide(slideOffset: Float) {
        if (slideOffset > 0.95f) {
            dragHandleView.visibility = View.INVISIBLE
        } else {
            dragHandleView.visibility = View.VISIBLE
        }

        //Status bar spacer grows in as the panel nears full expansion
        val deviceHasNotch = cutoutTopPadding > 0
        val notchPadding = if (deviceHasNotch) 0.1f else 0f
        val maxOffsetBeforeNotch = 0.95f - notchPadding

        // Ramps 0 to 1 over the last stretch of travel. With no notch it starts at 0.95, so 0.975
        // gives 1 - 0.025/0.05 = 0.5. With a notch it starts at 0.85, so 0.925 gives 1 -
        // 0.075/0.15 = 0.5.
        val statusBarPadding = when {
            slideOffset < 0.95f - notchPadding -> 0f
            slideOffset >= 1f -> 1f
            else -> 1 - (1f - slideOffset) / (1 - maxOffsetBeforeNotch)
        }

        //Depending on the slide offset the options menu will fade in or fade out
        val actionBarFadeMax = 0.9f - notchPadding
        // Ramps over a 0.1 window, from 0.8 to 0.9 with no notch (from 0.7 to 0.8 with one). For
        // example, 0.85 without a notch gives 1 - 0.05/0.1 = 0.5.
        val actionBarFade = when {
            slideOffset < 0.8f - notchPadding -> 0f
            slideOffset >= actionBarFadeMax -> 1f
            else -> 1 - (actionBarFadeMax - slideOffset) / 0.1f
        }

        //Depending on the slide offset the description text relative view 32 dp from the left side and will slide back
        //into position
        val viewShiftMax = actionBarFade

        val contentSliderShiftMax = actionBarFadeMax
        // With no notch this ramps from 0.9 to 1, so 0.95 gives 1 - 0.05/0.1 = 0.5 alpha for the
        // back arrow.
        val dragArrowAlphaUpFadeMax = when {
            slideOffset < contentSliderShiftMax -> 0f
            slideOffset >= 1f -> 1f
            else -> 1 - (1f - slideOffset) / 0.1f
        }

        downArrowImageView.alpha = dragArrowAlphaUpFadeMax
        // The arrow is removed from layout whenever its computed alpha is not positive, so it
        // takes no clicks while invisible.
        downArrowImageView.visibility = if (dragArrowAlphaUpFadeMax > 0) View.VISIBLE else View.GONE

        // Menu and selector fade out as the action bar fade rises, and become GONE at full fade so
        // hidden buttons can't be tapped.
        menuButton.alpha = 1f - actionBarFade
        menuButton.visibility = if (actionBarFade < 1f) View.VISIBLE else View.GONE

        selectorButton.alpha = 1f - actionBarFade
        selectorButton.visibility = if (actionBarFade < 1f) View.VISIBLE else View.GONE

        val lp = descriptionContainer.layoutParams as FrameLayout.LayoutParams
        // Left margin moves from 0 to 32dp in step with actionBarFade, for example 16dp at a fade
        // of 0.5.
        lp.setMargins((ViewUtils.dpToPx(context.resources, 32f) * viewShiftMax).toInt(), lp.topMargin, lp.rightMargin, lp.bottomMargin)
        descriptionContainer.layoutParams = lp

        //slide content down to cover top notch area
        val statusLp = statusBarSpace.layoutParams
        // Full height is cutout plus 24 dp, scaled by statusBarPadding. With no notch, 0.975 gives
        // 24 * 0.5 = 12dp; a stored cutout of 10 gives 34dp when fully expanded.
        statusLp.height = (ViewUtils.dpToPx(context.resources, (cutoutTopPadding + 24).toFloat()) * statusBarPadding).toInt()
        statusBarSpace.layoutParams = statusLp

    }

    /**
     * Entering EXPANDED pauses the map and leaving it resumes the map, each notifying the
     * listener. A plain move to COLLAPSED only tracks an event. showBackground then renders the
     * subtitle again for any non-dragging state.
     */
    @CallSuper
    open fun setPanelState(panel: SlidingUpPanelLayout?, previousState: SlidingUpPanelLayout.PanelState?,
                           newState: SlidingUpPanelLayout.PanelState?) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            listener.pauseMap()
            listener.onPanelExpanded()
            setSubtitle(asset)
        } else if (previousState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            listener.resumeMap()
            listener.onPanelCollapsed()
            setStatusLevelIcon(asset)
            setSubtitle(asset)
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            Event.SHOW_MAP_VIEW_DROP_DOWN_TAPPED.track(context)
        }

        showBackground(newState)
    }

    /**
     * Unlike updateData, this does not render the title or subtitle itself. It may add the
     * overview fragment through the asset setter and informs an existing one; a null asset clears
     * both fields, and a null asset id throws.
     */
    @CallSuper
    fun setSelectedAsset(asset: Asset?, device: Device?) {
        this.device = device
        this.asset = asset

        asset?.let {
            this.overviewScreen?.onAssetChanged(it.id!!, device?.id)
        }
    }

    @CallSuper
    fun updateData(asset: Asset?, device: Device?) {
        // A null asset or null id returns before anything changes, so the previous asset and
        // device stay in place.
        asset?.id ?: return

        this.device = device
        this.asset = asset
        this.overviewScreen?.onAssetChanged(asset?.id!!, device?.id)
        setTitle(asset)
        setSubtitle(asset)
        setStatusLevelIcon(asset)
    }

    @CallSuper
    fun onTripCompleted(vehicleId: String) {
        this.overviewScreen?.onTripCompleted(vehicleId)
    }

    /**
     * Clears pending refresher callbacks so no update reaches the views while the host is stopped.
     */
    fun onStop() {
        descriptionPanelRefresher.resetCallbacks()
    }

    fun setSubtitle(subtitleStr: String) {
        subtitleTextView.text = subtitleStr
    }

    /**
     * The subtitle text is replaced only when the vehicle is not unplugged and a subtitle exists;
     * otherwise the previous text stays. The offline mark and last-updated line are always
     * recomputed.
     */
    open fun setSubtitle(asset: Asset?) {
        asset ?: return
        val vehicleStateSubtitle = AssetDeviceUtils.getSubtitleText(context, asset, device, currentTrip)

        if (!VehicleUtils.isAssetVehicleUnplugged(context, asset) && vehicleStateSubtitle != null) {
            setSubtitle(vehicleStateSubtitle)
        }

        //Determine vehicle state based off asset
        val vehicleState = VehicleState.fromVehicle(context, asset.vehicle?.vehicle)

        // An asset with no vehicle is not treated as stale offline.
        if (asset.vehicle?.vehicle?.let { VehicleUtils.isStaleOffline(context, it) } == true &&
            (vehicleState === VehicleState.OFFLINE || vehicleState === VehicleState.DRIVING_BUT_OFFLINE)) {
            titleOfflineTextView.visibility = View.VISIBLE
            titleOfflineTextView.setText(R.string.vehicle_state_offline_with_divider)
        } else {
            titleOfflineTextView.visibility = View.GONE
        }
        // A missing contact time falls back to 0L before being formatted as relative time.
        val lastCheckedTimeString = asset.vehicle?.vehicle?.lastContactTime ?: 0L

        val lastCheckedText = context.getString(R.string.home_bottom_last_updated,
            TimeUtils.getRelativeTimeSpanString(context, lastCheckedTimeString))
        lastUpdatedTextView.text = lastCheckedText

        // Runs last so that any rescheduled refresh follows a fully rendered panel.
        descriptionPanelRefresher()
    }

    override fun updateSlidingPanel() {
        setSubtitle(asset)
    }

    private fun setTitle(asset: Asset?) {
        asset ?: return

        val assetTitle = VehicleUtils.normalizeVehicleName(context, asset.vehicle?.vehicle)
        titleTextView.text = assetTitle
    }

    protected open fun setStatusLevelIcon(asset: Asset?) {
        //No-op by default; subclasses may override
    }

    open fun refreshVehicleImage() {
        //No-op by default; subclasses may override
    }

    protected fun showBackground(panelState: SlidingUpPanelLayout.PanelState?) {
        // Skipped while dragging, so a drag does not re-render the text; settled states and null
        // render it.
        if (panelState != SlidingUpPanelLayout.PanelState.DRAGGING) {
            setSubtitle(asset)
            setStatusLevelIcon(asset)
        }
    }

    private fun showOverview() {
        if (!overviewShown && asset != null) {
            overviewShown = true
            addFragment(OverviewFragment.newInstance(asset?.id!!, device?.id), OverviewFragment.TAG)
        }
    }

    /**
     * Replace swaps out whatever fragment the container holds. commitAllowingStateLoss lets the
     * commit run after state is saved, at the cost of the transaction not surviving a restore. The
     * container becomes visible even when there is no FragmentManager.
     */
    private fun addFragment(fragment: Fragment, tag: String? = fragment.javaClass.simpleName) {
        pagerContentContainer.visibility = View.VISIBLE
        listener.fragmentManager()?.beginTransaction()
            ?.replace(R.id.container_pager_content, fragment, tag)
            ?.commitAllowingStateLoss()
    }

    @CallSuper
    fun getLocationSubtitleFromCurrentVehicleAndTrip(): String {
        // A null result comes from the non-driving branch below, whose geocode task writes the
        // subtitle later, so the unknown-location text shown now can be overwritten.
        var formattedLocation = getLocationSubtitleFromTrip(asset?.vehicle, currentTrip)
        if (formattedLocation != null) {
            return context.getString(R.string.home_bottom_last_known_location, formattedLocation) ?: context.getString(R.string.unknown_location)
        }
        return context.getString(R.string.unknown_location)
    }

    @CallSuper
    protected fun getLocationSubtitleFromTrip(vehicle: DecoratedVehicle?, currentTrip: Trip?): String? {
        // For DRIVING, a vehicle that reports a trip uses the start address of the passed trip;
        // otherwise it uses the vehicle's own current address. Either path falls back to unknown
        // location when no address exists.
        when (VehicleState.fromVehicle(context, vehicle?.vehicle)) {
            VehicleState.DRIVING -> {
                if (vehicle?.vehicle?.currentTrip != null) {
                    return if (currentTrip?.startLocation?.address?.formattedAddress != null) {
                        val formattedLocation = currentTrip.startLocation.address.formattedAddress
                        context.getString(R.string.vehicle_start_trip_location, formattedLocation) ?: context.getString(R.string.unknown_location)
                    } else {
                        context.getString(R.string.unknown_location)
                    }
                } else {
                    return if (vehicle?.vehicle?.location?.address?.formattedAddress != null) {
                        val formattedLocation = vehicle.vehicle.location.address.formattedAddress
                        context.getString(R.string.vehicle_start_trip_location, formattedLocation) ?: context.getString(R.string.unknown_location)
                    } else {
                        context.getString(R.string.unknown_location)
                    }
                }
            }
            else -> {
                // Without both coordinates, the task is started with a null position.
                val latLng = if (vehicle?.vehicle?.location?.lat != null && vehicle.vehicle?.location?.lng != null) {
                    LatLng(vehicle.vehicle.location.lat.toDouble(), vehicle.vehicle.location.lng!!.toDouble())
                } else {
                    null
                }
                ReverseGeocodeTask(this, AndroidGeocoder(context, Locale.getDefault()), latLng).execute()
                return null
            }
        }
    }

    /**
     * Values of 24 or less are ignored and the previous value stays (initially 0); 34 is stored as
     * 10, and onPanelSlide adds 24 back, giving 34dp.
     */
    fun setCutoutTopPadding(cutoutTopPadding: Int) {
        if (cutoutTopPadding > 24) {
            this.cutoutTopPadding = cutoutTopPadding - 24
        }
    }

    /**
     * Holds the presenter only through a WeakReference, so a pending lookup does not keep it
     * reachable. The result is written only if the presenter is still alive and the text is
     * non-empty.
     */
    private class ReverseGeocodeTask constructor(parent: HomeSlidingPanelPresenter,
                                                 geocoder: AndroidGeocoder,
                                                 position: LatLng?) : ReverseGeocoderAsyncTask(geocoder, position) {
        private val parentRef: WeakReference<HomeSlidingPanelPresenter> = WeakReference(parent)

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val parent = parentRef.get()
            if (parent != null && !TextUtils.isEmpty(result)) {
                parent.subtitleTextView.text = result
            }
        }
    }

    /**
     * Page changes need no handling here; the interface is satisfied with empty bodies.
     */
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {}

    /**
     * Supplied by the host so the presenter can pause and resume the map, reach a FragmentManager
     * for the overview fragment and report expand and collapse.
     */
    interface OnSlidingPanelEventListener {
        fun pauseMap()
        fun resumeMap()
        fun fragmentManager(): FragmentManager?
        fun onCarImagePlaceholderPressed()
        fun onArrowBackPressed()
        fun onPanelExpanded()
        fun onPanelCollapsed()
    }
}
