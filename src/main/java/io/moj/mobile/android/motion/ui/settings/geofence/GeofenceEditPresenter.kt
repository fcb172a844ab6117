/*
 * Drives the geofence add/edit screen. It binds the name, sound, address, alert switch, apply-to
 * and shape controls, and forwards taps to the host's OnSettingsChangedListener. It also keeps a
 * working Geofence that the radius slider and the shape buttons change. Drawing is handed to a
 * GeofenceEditMapPresenter, which receives this object both as its change listener and through the
 * host's lifecycle calls. Slider positions map to meters along two linear segments joined at a mid
 * radius, and radii are formatted in the user's distance unit. Addresses come from a background
 * reverse geocode whose result is written back only if the presenter is still reachable.
 */
package io.moj.mobile.android.motion.ui.settings.geofence

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.Geofence.Notification
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask
import io.moj.mobile.android.motion.ui.settings.geofence.GeofenceAddEditFragment.StateGeofenceScreen
import io.moj.mobile.android.motion.ui.settings.geofence.GeofenceEditMapPresenter.GeofenceMapInteractionListener
import io.moj.mobile.android.motion.ui.shared.NotificationSound
import io.moj.mobile.android.motion.ui.widget.Slider
import io.moj.mobile.android.motion.util.AssetDeviceUtils
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.GeofenceUtils
import io.moj.mobile.android.motion.util.isPolygonal
import io.moj.mobile.android.motion.util.isRound
import io.moj.mobile.module.utility.android.location.AndroidGeocoder
import org.koin.android.ext.android.getKoin
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Implements the click, slider-description and slider-position callbacks itself, and registers
 * itself for each of them in init.
 */
class GeofenceEditPresenter(
    val root: View,
    val fragmentManager: FragmentManager,
    val listener: OnSettingsChangedListener,
    mapInteractionListener: GeofenceMapInteractionListener,
    state: StateGeofenceScreen,
    val isOnboarding: Boolean = false
) :
    View.OnClickListener,
    Slider.ValueDescriptionProvider,
    Slider.OnPositionChangeListener,
    GeofenceEditMapPresenter.GeofenceChangedListener {

    /**
     * Callbacks the hosting screen implements; the presenter only reports events through them and
     * never opens pickers itself.
     */
    interface OnSettingsChangedListener {
        fun onGeofenceChanged()
        fun onNameChanged(name: String?)
        fun onApplyToClicked()
        fun onLocationPickerClicked(centerLocation: LatLng)
        fun onNotificationSoundClicked()
        fun onAlertChanged(enabled: Boolean)
    }

    private val geofenceNameTextView: TextView
    private val geofenceSoundTextView: TextView
    private val geofenceAddressTextView: TextView
    private val assetNamesTextView: TextView
    private val sliderTextView: TextView
    private val alertSwitch: Switch
    private val searchIcon: ImageView
    private val sliderContainer: View
    private val geofenceBottomInfoContainer: View
    private val geofenceModeContainer: View
    private val addressContainer: View

    private val circularModeButton: View
    private val sixPointModeButton: View
    val mapPresenter: GeofenceEditMapPresenter
    /**
     * Working geofence that the slider and switch change in place; updateGeofence replaces it with
     * a new instance built from the supplied one.
     */
    var geofence: Geofence = Geofence()
    var assets: List<Asset>? = null
    private var screenState: StateGeofenceScreen = StateGeofenceScreen.DEFAULT_GEOFENCE_STATE
    private var geocoder: AndroidGeocoder? = null
    private val slider: Slider
    /**
     * True when the current state forbids map editing; while set, shape-button taps are ignored
     * and the slider stays hidden.
     */
    private var isMapLocked = false

    /**
     * The presenter is held only weakly, so a slow geocode does not keep it reachable; if it has
     * been collected by the time the result arrives, the result is dropped.
     */
    private class ReverseGeocodeTask(
        parent: GeofenceEditPresenter,
        geocoder: AndroidGeocoder,
        position: LatLng
    ) :
        ReverseGeocoderAsyncTask(geocoder, position) {
        private val parentRef: WeakReference<GeofenceEditPresenter> = WeakReference(parent)
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val presenter = parentRef.get()
            // Null or empty results are ignored, and a non-null geofence description wins over the
            // geocoded address.
            if (presenter != null && !TextUtils.isEmpty(result)) {
                presenter.geofenceAddressTextView.text =
                    if (presenter.geofence.description != null) presenter.geofence.description else result
            }
        }
    }

    /**
     * All views must be bound before mapPresenter is built, and mapPresenter must exist before
     * setState runs, because setState clears the map and refreshes paddings through it.
     */
    init {
        geofenceBottomInfoContainer = root.findViewById(R.id.container_geofence_bottom_info)
        geofenceModeContainer = root.findViewById(R.id.container_geofence_mode)
        sliderContainer = root.findViewById(R.id.container_slider)
        sliderTextView = sliderContainer.findViewById(R.id.txt_slider_radius_distance)
        slider = sliderContainer.findViewById(R.id.slider_radius)
        circularModeButton = geofenceModeContainer.findViewById(R.id.img_geofence_shape_round)
        sixPointModeButton = geofenceModeContainer.findViewById(R.id.img_geofence_shape_sixpoint)

        val enableGeofenceLayout = geofenceBottomInfoContainer.findViewById<View>(R.id.enable_geofence_checkbox)

        val nameContainer = root.findViewById<View>(R.id.container_geofence_name)
        nameContainer.setOnClickListener(this)
        val nameTitle = nameContainer.findViewById<TextView>(R.id.txt_title)
        nameTitle.setText(R.string.geofence_name_title)
        geofenceNameTextView = nameContainer.findViewById(R.id.txt_subtitle)
        geofenceNameTextView.visibility = View.VISIBLE

        val soundContainer = root.findViewById<View>(R.id.container_geofence_sound)
        soundContainer.setOnClickListener(this)
        val soundTitle = soundContainer.findViewById<TextView>(R.id.txt_title)
        soundTitle.setText(R.string.geofence_sound_title)
        geofenceSoundTextView = soundContainer.findViewById(R.id.txt_subtitle)
        geofenceSoundTextView.visibility = View.VISIBLE
        geofenceSoundTextView.text = root.context.getString(R.string.settings_notifications_sound_default)

        addressContainer = root.findViewById(R.id.container_geofence_address)
        addressContainer.setOnClickListener(this)
        searchIcon = addressContainer.findViewById(R.id.img_icon_search)
        geofenceAddressTextView = addressContainer.findViewById(R.id.txt_geofence_address)
        geofenceAddressTextView.visibility = View.VISIBLE

        val enableTitle = enableGeofenceLayout.findViewById<TextView>(R.id.txt_title)
        enableTitle.text = root.context.getString(R.string.geofence_enable_geofence)
        alertSwitch = enableGeofenceLayout.findViewById(R.id.switch_geofence)
        alertSwitch.setOnClickListener(this)
        enableGeofenceLayout.visibility = View.VISIBLE

        val assetsContainer = geofenceBottomInfoContainer.findViewById<View>(R.id.apply_to_layout)
        val assetsTitle = assetsContainer.findViewById<TextView>(R.id.txt_title)
        assetsTitle.setText(R.string.geofence_apply_to)

        assetNamesTextView = assetsContainer.findViewById(R.id.txt_subtitle)
        assetNamesTextView.visibility = View.VISIBLE
        assetNamesTextView.setText(R.string.devices_all)
        root.findViewById<View>(R.id.apply_to_layout).setOnClickListener(this)

        circularModeButton.setOnClickListener(this)
        sixPointModeButton.setOnClickListener(this)
        // Addresses are reverse geocoded in the device's default locale.
        geocoder = AndroidGeocoder(root.context, Locale.getDefault())

        slider.setValueDescriptionProvider(this)
        slider.setOnPositionChangeListener(this)

        // The map presenter gets a default-built configuration and this presenter as its
        // GeofenceChangedListener.
        val config = GeofenceEditMapConfiguration.Builder().build()
        val containerMap = root.findViewById<View>(com.metropcs.metrosmartride.R.id.container_map)
        val containerOverflow = root.findViewById<View>(R.id.container_map_overflow)
        mapPresenter = GeofenceEditMapPresenter(
            fragmentManager,
            containerMap,
            containerOverflow,
            config,
            this,
            mapInteractionListener
        )

        // Applying the initial state last lets it rely on every view and on mapPresenter.
        setState(state)

    }

    /**
     * Each host lifecycle callback is passed straight to mapPresenter, so the host must call these
     * from the matching fragment callbacks.
     */
    fun onResume() { mapPresenter.onResume() }
    fun onPause() { mapPresenter.onPause() }
    fun onStart() { mapPresenter.onStart() }
    fun onStop() { mapPresenter.onStop() }
    fun onLowMemory() { mapPresenter.onLowMemory() }
    fun onDestroyView() { mapPresenter.onDestroyView() }

    /**
     * Dispatches by view id; clicks on any other view, or with a null view, do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.container_geofence_name -> listener.onNameChanged(geofence.name)
            R.id.container_geofence_address -> {
                // If the map has no center yet, the location picker is not opened.
                val location = mapPresenter.getCenter()
                location?.let {
                    listener.onLocationPickerClicked(
                        location
                    )
                }
            }
            R.id.switch_geofence -> {
                // if the enable switch is clicked
                // create notification object if one doesn't exist
                if (geofence.notification == null) {
                    geofence.notification = Notification()
                }
                geofence.notification?.onEnter = alertSwitch.isChecked
                geofence.notification?.onExit = alertSwitch.isChecked
                listener.onAlertChanged(alertSwitch.isChecked)
            }
            R.id.img_geofence_shape_round -> {
                // add circular geofence
                if (!isMapLocked) {
                    Event.GEOFENCES_DRAW_GEOFENCE_CIRCLE_DRAW_TAPPED.track(root.context)
                    sliderContainer.visibility = View.VISIBLE
                    mapPresenter.setMode(GeofenceEditMapPresenter.GeofenceMode.ROUND)
                    // The refresh re-derives slider visibility from isRound(geofence), so the
                    // VISIBLE set just above survives only if the current geofence is already
                    // round; the next call then forces the round button active whatever the
                    // refresh chose.
                    refreshSliderAndModeButtons()
                    setCircularGeofenceMode()
                    // Resyncs the slider with an existing radius; setSliderRadius suppresses
                    // position callbacks, so this does not notify the host.
                    if (isRound(geofence)) {
                        geofence.region?.radius?.let {
                            sliderTextView.text = getFormattedRadius(it)
                            setSliderRadius(it.toInt())
                        }
                    }
                }
            }
            R.id.img_geofence_shape_sixpoint -> {
                // add six point geofence
                if (!isMapLocked) {
                    Event.GEOFENCES_DRAW_GEOFENCE_HEXAGON_DRAW_TAPPED.track(root.context)
                    // The six-point shape has no radius, so the slider is hidden before the
                    // refresh runs.
                    sliderContainer.visibility = View.GONE
                    mapPresenter.setMode(GeofenceEditMapPresenter.GeofenceMode.SIX_POINT)
                    refreshSliderAndModeButtons()
                    setSixPointGeofenceMode()
                }
            }
            R.id.apply_to_layout -> {
                listener.onApplyToClicked()
            }
            R.id.container_geofence_sound -> {
                listener.onNotificationSoundClicked()
            }
        }
    }

    /**
     * Labels a slider position by converting it to meters and then to the display unit.
     */
    override fun getDescription(value: Int): String {
        return getFormattedRadius(getValueFromSlider(context, value).toFloat())
    }

    override fun onPositionChanged(
        view: Slider,
        fromUser: Boolean,
        oldPos: Float,
        newPos: Float,
        oldValue: Int,
        newValue: Int
    ) {
        // Programmatic moves and geofences without a radius (such as six-point ones) are ignored,
        // so only a user drag on a round geofence changes its radius.
        if (geofence.region?.radius != null && fromUser) {
            val meters = getValueFromSlider(context, newValue).toFloat()
            GeofenceUtils.setRadius(geofence, meters)
            sliderTextView.text = getFormattedRadius(meters)
            // The second flag is true only when the integer slider value actually changed, and the
            // host is notified on every user move.
            mapPresenter.setGeofence(geofence, newValue != oldValue, true)
            listener.onGeofenceChanged()
        }
    }

    /**
     * The host hears again once the drag settles, even if the preceding moves already reported
     * changes.
     */
    override fun onPositionSettled(view: Slider, newValue: Int) {
        listener.onGeofenceChanged()
    }

    fun getGeofenceAddressTextView(): TextView {
        return geofenceAddressTextView
    }

    override fun onGeofenceChanged() {
        listener.onGeofenceChanged()
    }

    /**
     * A null argument leaves the screen untouched. Note that the radius, sound and geocoded center
     * are read from the argument, while the switch, name and map use the new working instance.
     */
    fun updateGeofence(geofence: Geofence?) {
        geofence?.let {
            this.geofence = Geofence(geofence)
            val notification = this.geofence.notification
            // The switch shows on only when a notification exists and its onEnter is set; onExit
            // is not consulted.
            alertSwitch.isChecked =
                notification != null && notification.onEnter

            if (isRound(geofence)) {
                geofence.region?.radius?.let {
                    sliderTextView.text = getFormattedRadius(it)
                    setSliderRadius(it.toInt())
                }
            }

            if (this.geofence.name != null) {
                geofenceNameTextView.text = this.geofence.name
            } else {
                // A missing name shows a prompt string instead of an empty subtitle.
                geofenceNameTextView.text = context.getString(R.string.geofence_enter_name)
            }
            updateSelectedAssetNames()
            geofenceSoundTextView.text = context.getString(
                NotificationSound.fromKey(geofence.notification?.sound, NotificationSound.DEFAULT).nameResId
            )
            reverseGeocodeGeofence(geofence)
            refreshSliderAndModeButtons()
            // The map is updated last, after every text view reflects the new geofence.
            mapPresenter.setGeofence(this.geofence)

        }
    }

    /**
     * Starts an asynchronous lookup that fills the address view later; if there is no geocoder or
     * no center, the address text is left as it is.
     */
    override fun reverseGeocodeGeofence(geofence: Geofence) {
        val center = GeofenceUtils.getCenter(geofence)
        if (geocoder != null && center != null) {
            ReverseGeocodeTask(this, geocoder!!, center).execute()
        }

    }

    /**
     * The map is cleared on every state change. The bottom panel's visibility is set here from
     * detailViewVisibility, but enableFullMapMode then overwrites it from activateMapToEdit, so
     * the latter decides.
     */
    fun setState(newState: StateGeofenceScreen) {
        this.screenState = newState
        mapPresenter.clearMap()
        setVisibilityByBoolean(
            geofenceBottomInfoContainer,
            newState.screenUIConfig.detailViewVisibility
        )
        setVisibilityByBoolean(searchIcon, newState.screenUIConfig.searchIconVisibility)
        // The address row is clickable exactly when its search icon is shown.
        addressContainer.isClickable = newState.screenUIConfig.searchIconVisibility
        enableFullMapMode(newState.screenUIConfig.activateMapToEdit)
        // Posting defers the refresh until after layout, because map paddings use measured view
        // heights, which read 0 before the first layout pass.
        geofenceBottomInfoContainer.post { refreshSliderAndModeButtons() }
    }

    /**
     * An existing geofence, or one with explicit asset ids, lists only the names of those ids; a
     * new one without ids lists every known asset.
     */
    fun updateSelectedAssetNames() {
        // Take this false branch if new
        assetNamesTextView.text =
            if (geofence.id != null || geofence.assetIds != null) {
                AssetDeviceUtils.getFormattedAssetNameString(
                    context,
                    geofence.assetIds?.toList(),
                    assets
                )
            } else {
                AssetDeviceUtils.getFormattedAssetNameString(context, assets)
            }
    }

    /**
     * A null list is ignored. For a geofence with no id yet, every supplied asset is selected by
     * replacing assetIds with all their ids.
     */
    fun updateAssets(assets: List<Asset>?) {
        assets?.let {
            this.assets = assets
            if (geofence.id == null) {
                val ids = ArrayList<String>()
                for (asset in assets) {
                    ids.add(asset.id!!)
                }
                geofence.assetIds = ids
            }
            updateSelectedAssetNames()
        }

    }

    /**
     * The mode-button container is always hidden here, whatever its earlier visibility.
     */
    private fun refreshSliderAndModeButtons() {
        setVisibilityByBoolean(geofenceModeContainer, false)

        //only show slider when it's round geofence while not locking the map
        if (!isMapLocked && isRound(geofence)) {
            sliderContainer.visibility = View.VISIBLE
        } else {
            sliderContainer.visibility = View.GONE
        }
        // Space is reserved only for panels that are visible; their heights feed
        // mapPresenter.setMapPaddings as its second and fourth arguments.
        val paddingAtBottom: Float =
            if (geofenceBottomInfoContainer.visibility == View.VISIBLE) geofenceBottomInfoContainer
                .height
                .toFloat()
            else {
                0f
            }
        val paddingTop: Float =
            if (sliderContainer.visibility == View.VISIBLE) sliderContainer
                .height
                .toFloat()
            else {
                0f
            }
        mapPresenter.setMapPaddings(0, paddingAtBottom.toInt(), 0, paddingTop.toInt())
        // A geofence that is neither round nor polygonal leaves the shape buttons' activated
        // states unchanged.
        if (isRound(geofence)) {
            setCircularGeofenceMode()
        } else if (isPolygonal(geofence)) {
            setSixPointGeofenceMode()
        }
    }

    private fun setSixPointGeofenceMode() {
        circularModeButton.isActivated = false
        sixPointModeButton.isActivated = true
    }

    private fun setCircularGeofenceMode() {
        circularModeButton.isActivated = true
        sixPointModeButton.isActivated = false
    }

    /**
     * Editing mode hides the bottom panel, unlocks shape changes and enables map gestures; view
     * mode does the reverse.
     */
    private fun enableFullMapMode(allowEdit: Boolean) {
        isMapLocked = !allowEdit
        geofenceBottomInfoContainer.visibility = if (allowEdit) View.GONE else View.VISIBLE
        mapPresenter.allowMapGestures(allowEdit)
    }

    private fun setVisibilityByBoolean(view: View, isVisible: Boolean) {
        view.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Converts the slider value to meters.
     *
     * @param input Value in the range [0:geofence_radius_scale]
     * @return Value in meters
     */
    private fun getValueFromSlider(context: Context, input: Int): Int {
        // Maps the slider position to a fraction of the scale. For illustration, with scale 100,
        // min 100, mid 1000 and max 5000 meters, an input of 75 gives 0.75; that falls in the
        // upper half, where the fraction is (0.75 - 0.5) * 2 = 0.5, so the result is 1000 + 0.5 *
        // 4000 = 3000.
        val inputRange = input.toFloat() / context.resources.getInteger(R.integer.geofence_radius_scale)
        val sliderStartRadiusValue: Float
        val sliderEndRadiusValue: Float
        val sliderCurrentRadiusValue: Float
        // The lower half of the slider spans min to mid and the upper half spans mid to max. Both
        // branches give mid at exactly 0.5, so the curve is continuous there.
        if (inputRange <= 0.5f) {
            sliderStartRadiusValue = context.resources.getInteger(R.integer.geofence_min_radius_meters).toFloat()
            sliderEndRadiusValue = context.resources.getInteger(R.integer.geofence_mid_radius_meters).toFloat()
            sliderCurrentRadiusValue = inputRange * 2
        } else {
            sliderStartRadiusValue = context.resources.getInteger(R.integer.geofence_mid_radius_meters).toFloat()
            sliderEndRadiusValue = context.resources.getInteger(R.integer.geofence_max_radius_meters).toFloat()
            sliderCurrentRadiusValue = (inputRange - 0.5f) * 2
        }
        // toInt truncates toward zero, so fractional meters are dropped.
        return (sliderStartRadiusValue + sliderCurrentRadiusValue * (sliderEndRadiusValue - sliderStartRadiusValue)).toInt()
    }

    /**
     * Given the geofence radius, returns the corresponding value of the slider.
     *
     * @param meters Radius in meters.
     * @return The slider value for the provided radius
     */
    private fun getValueToSlider(context: Context, meters: Int): Int {
        val scale = context.resources.getInteger(R.integer.geofence_radius_scale)
        val minMeters = context.resources.getInteger(R.integer.geofence_min_radius_meters)
        val midMeters = context.resources.getInteger(R.integer.geofence_mid_radius_meters)
        val maxMeters = context.resources.getInteger(R.integer.geofence_max_radius_meters)
        // Inverse of getValueFromSlider, with radii outside the min-to-max range clamped to the
        // slider ends. With the same illustrative values, 3000 meters gives 50 + (2000 / 4000 *
        // 100 / 2) = 75; because both directions truncate, a round trip can come back one step
        // lower.
        return if (meters < minMeters)  // 0 is the minimum
            0
        else if (meters > maxMeters) {  // scale is the maximum
            scale
        } else if (meters <= midMeters) {  // If we are on the correct side of the division, use the correct half of the slider
            val input = meters - minMeters.toFloat() // limits range to [0:midMeters - minMeters]
            val inputMax = midMeters - minMeters.toFloat()
            (input / inputMax * scale / 2).toInt()
        } else {  // Otherwise, we're in the other side
            val input = meters - midMeters.toFloat() // limits range to [0:maxMeters - midMeters]
            val inputMax = maxMeters - midMeters.toFloat()
            scale / 2 + (input / inputMax * scale / 2).toInt()
        }
    }

    /**
     * Used only for programmatic sync, so that setting the position does not change the geofence
     * or notify the host.
     */
    private fun setSliderRadius(meters: Int) {
        val sliderValue = getValueToSlider(context, meters)

        // Change the value being displayed without triggering onPositionChanged events.
        slider.setOnPositionChangeListener(null)
        slider.setValue(sliderValue, false)
        slider.setOnPositionChangeListener(this)
    }

    /**
     * Kilometre users see raw meters below 1000 m, printed from the Float value, for example
     * "250.0". Otherwise the value goes through the converter fetched for METERS before rounding.
     */
    private fun getFormattedRadius(meters: Float): String {
        val application = context.applicationContext as App
        // The unit manager is looked up from the Koin root scope on every call, so a change of the
        // user's unit shows on the next format.
        val unitConverter = application.getKoin().rootScope.get<UnitConversionManager>()
        var displayUnit = unitConverter.distanceUnit
        val values: String
        if (displayUnit == DistanceUnit.KILOMETERS && meters < 1000) {
            displayUnit = DistanceUnit.METERS
            values = meters.toString()
        } else {
            // Otherwise give them the distance they asked for.
            val displayMeters = unitConverter.getConverter(DistanceUnit.METERS).convert(meters)
            // Small mile values pass 2 rather than 1 as the third argument to
            // roundForSignificance, so the label does not read as zero miles.
            values =
                if (unitConverter.distanceUnit == DistanceUnit.MILES && displayMeters < 0.11) {
                    // To avoid seeing "0mi"
                    ContentUtils.roundForSignificance(displayMeters, 2, 2, 5.0)
                } else {
                    ContentUtils.roundForSignificance(displayMeters, 2, 1, 5.0)
                }
        }

        val unitLabel = ContentUtils.getLabel(context, displayUnit)
        return context.getString(R.string.geofence_radius_slider_format, values, unitLabel)
    }

    /**
     * Always read from root, so the presenter holds no separate Context reference.
     */
    private val context: Context
        private get() = root.context
}
