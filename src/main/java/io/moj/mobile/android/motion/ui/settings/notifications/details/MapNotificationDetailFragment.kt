/*
 * Shows one notification's details next to a small static map centred on the reported location.
 * onCreateView reads the bundle built by newArguments and fills the text rows. It either shows a
 * supplied address or starts a reverse geocode that fills the address row later. It also creates
 * the map presenter, which then receives every lifecycle call the fragment gets. When the asset
 * loads, Picasso fetches its icons, and the callback hands the online or offline bitmap, chosen by
 * the stored flag, to the presenter as the marker image.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask
import io.moj.mobile.android.motion.ui.shared.AssetStatus
import io.moj.mobile.android.motion.ui.shared.PicassoLoadBubbleIconsTarget
import io.moj.mobile.android.motion.ui.shared.PicassoLoadTarget
import io.moj.mobile.android.motion.util.extension.loadFrom
import io.moj.mobile.module.utility.android.common.TimeUtils
import io.moj.mobile.module.utility.android.location.AndroidGeocoder
import org.koin.android.ext.android.getKoin
import java.lang.ref.WeakReference
import java.util.Locale

class MapNotificationDetailFragment : BaseAssetNotificationDetailFragment() {

    private lateinit var root: View
    private lateinit var picasso: Picasso
    private lateinit var mapPresenter: MapNotificationMapPresenter

    // Make this class to keep reference. Otherwise, it would get destroyed
    private var imageTarget: PicassoLoadBubbleIconsTarget<*>? = null
    /**
     * Read from ARG_ONLINE_ICON in onCreateView and stays true until then; it picks which loaded
     * bitmap becomes the marker image.
     */
    private var onlineIcon: Boolean = true

    private var imageLoaderCallback = object : PicassoLoadTarget.Callback {

        override fun context(): Context? = this@MapNotificationDetailFragment.context

        override fun onBitmapsLoaded(asset: Asset, bitmapMap: HashMap<AssetStatus, Bitmap?>) {
            // Picks one entry by status; if the map has no entry for that key, the presenter
            // receives null and stores it as is.
            mapPresenter.setBitmap(bitmapMap[if (onlineIcon) AssetStatus.ONLINE else AssetStatus.OFFLINE])
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            // Picasso is fetched from the application's Koin container, which requires the
            // application context to be App.
            val picasso = (it.applicationContext as App).getKoin().get<Picasso>()
            // Turns off Picasso's debug colour ribbons on the instance Koin returns.
            picasso.setIndicatorsEnabled(false)
            this.picasso = picasso
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        root = inflater.inflate(R.layout.fragment_notification_detail_map, container, false)

        // All setup below, including creating mapPresenter, happens only when both the context and
        // the argument bundle are present; the lifecycle methods further down assume it was
        // created.
        context?.let { ctx ->
            arguments?.let { a ->

                (root.findViewById(R.id.txt_date) as TextView).text =
                        TimeUtils.getRelativeTimeSpanString(ctx, a.getLong(ARG_TIMESTAMP))
                (root.findViewById(R.id.txt_title) as TextView).text = a.getString(ARG_NOTIFICATION_TITLE)

                (root.findViewById(R.id.txt_subtitle) as TextView).let {
                    val subtitle = a.getString(ARG_NOTIFICATION_SUBTITLE)
                    // A missing subtitle hides its row instead of leaving a blank line; an empty
                    // string still keeps the row visible.
                    if (subtitle != null) {
                        it.text = subtitle
                    } else {
                        it.visibility = View.GONE
                    }
                }

                (root.findViewById(R.id.txt_content) as TextView).let {
                    val content = a.getString(ARG_ADDITIONAL_DESCRIPTION)
                    // Without a description the text from the layout is left unchanged.
                    if (content != null) {
                        it.text = content
                    }
                }

                onlineIcon = a.getBoolean(ARG_ONLINE_ICON)
                // Falls back to 0,0 when no location was stored, so the geocoder and the presenter
                // always receive a point.
                val latLng = arguments?.getParcelable<LatLng>(ARG_LAT_LNG) ?: LatLng(0.0, 0.0)

                // The address row is hidden unless requested; when requested, a supplied address
                // is shown at once, otherwise the geocode result fills it later.
                if (a.getBoolean(ARG_SHOW_ADDRESS, false)) {

                    val address = a.getString(ARG_ADDRESS)

                    if (address != null) {
                        root.findViewById<View>(R.id.address_container).visibility = View.VISIBLE
                        (root.findViewById(R.id.txt_address) as TextView).text = address

                    } else {
                        // The task holds this fragment only weakly, and the row is made visible
                        // only if a non-empty result comes back.
                        ReverseGeocodeTask(
                                this,
                                AndroidGeocoder(ctx, Locale.getDefault()),
                                latLng
                        ).execute()
                    }

                } else {
                    root.findViewById<View>(R.id.address_container).visibility = View.GONE
                }

                val mapContainer = root.findViewById<View>(R.id.map)
                // The presenter puts its map fragment into the container through
                // childFragmentManager, so the map fragment belongs to this fragment.
                mapPresenter = MapNotificationMapPresenter(childFragmentManager, mapContainer, latLng)
                // Requests the GoogleMap asynchronously; styling, the marker and the camera are
                // applied in the presenter's onMapReady.
                mapPresenter.onCreate()
            }
        }

        return root
    }

    /**
     * Each lifecycle callback from here to onDestroyView is passed to the presenter, which
     * forwards it to its map fragment.
     */
    override fun onStart() {
        super.onStart()
        mapPresenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapPresenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapPresenter.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapPresenter.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        mapPresenter.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapPresenter.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapPresenter.onDestroyView()
    }

    override fun onAssetLoaded(asset: Asset?, device: Device?) {

        // A null asset loads nothing, so the marker keeps whatever bitmap it already has.
        if (asset != null) {
            // Set up picasso callbacks to retrieve the image(s)
            imageTarget = PicassoLoadBubbleIconsTarget(imageLoaderCallback, asset)

            // Both loads use the same target, which reports to imageLoaderCallback; the field
            // keeps that target referenced while the loads run.
            picasso.loadFrom(asset.displayDetails, imageTarget)
            // asset.id must be non-null here; the vehicle lookup may return null, in which case
            // loadFrom is passed a null URL.
            val vehicleInfo = VehiclesStorage.getVehicle(asset.id!!)

            picasso.loadFrom(vehicleInfo?.vehicleImage?.url, imageTarget)
        }
    }

    private class ReverseGeocodeTask(
            fragment: MapNotificationDetailFragment,
            geocoder: AndroidGeocoder,
            latLng: LatLng
    ) : ReverseGeocoderAsyncTask(geocoder, latLng) {

        /**
         * Weak, so a pending geocode does not keep a closed fragment alive; if the fragment has
         * been collected, the result is dropped.
         */
        private val parentRef = WeakReference(fragment)

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            parentRef.get()?.run {

                // A null or empty result leaves the address row as it was.
                if (!TextUtils.isEmpty(result)) {
                    root.findViewById<View>(R.id.address_container).visibility = View.VISIBLE
                    (root.findViewById(R.id.txt_address) as TextView).text = result
                }
            }
        }
    }

    companion object {

        private const val ARG_LAT_LNG = "ARG_LAT_LNG"
        private const val ARG_SHOW_ADDRESS = "ARG_SHOW_ADDRESS"
        private const val ARG_ADDRESS = "ARG_ADDRESS"
        private const val ARG_TIMESTAMP = "ARG_TIMESTAMP"
        private const val ARG_NOTIFICATION_TITLE = "ARG_NOTIFICATION_TITLE"
        private const val ARG_NOTIFICATION_SUBTITLE = "ARG_NOTIFICATION_SUBTITLE"
        private const val ARG_ADDITIONAL_DESCRIPTION = "ARG_ADDITIONAL_DESCRIPTION"
        private const val ARG_ONLINE_ICON = "ARG_ONLINE_ICON"

        /**
         * Builds the bundle onCreateView reads: base arguments from newArgument plus the
         * map-specific keys. Nullable strings are stored as null, which onCreateView treats as
         * absent.
         */
        fun newArguments(
                assetId: String,
                screenTitle: String,
                assetName: String,
                latLng: LatLng,
                timestamp: Long,
                notificationTitle: String,
                extraNotificationTitle: String?,
                showAddress: Boolean,
                notificationAddress: String?,
                description: String?,
                online: Boolean
        ) = newArgument(assetId, screenTitle, assetName, timestamp).apply {
            putParcelable(ARG_LAT_LNG, latLng)
            putLong(ARG_TIMESTAMP, timestamp)
            putString(ARG_NOTIFICATION_TITLE, notificationTitle)
            putString(ARG_NOTIFICATION_SUBTITLE, extraNotificationTitle)
            putBoolean(ARG_SHOW_ADDRESS, showAddress)
            putString(ARG_ADDRESS, notificationAddress)
            putString(ARG_ADDITIONAL_DESCRIPTION, description)
            putBoolean(ARG_ONLINE_ICON, online)
        }
    }
}
