/*
 * Shows a geofence notification's details on a map, with the asset's position set against a
 * geofence given as a center and radius plus an optional polyline string. Callers build the
 * fragment through newInstance or newArguments, which add map and text values to the base
 * notification bundle. onCreateView reads those values back, fills in the date and title, and
 * builds a GeofenceNotificationMapPresenter. Each later lifecycle callback is forwarded to that
 * presenter. When an asset arrives, Picasso loads its icons into a bubble target whose callback
 * hands the online bitmap to the presenter.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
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
import io.moj.mobile.android.motion.ui.shared.AssetStatus
import io.moj.mobile.android.motion.ui.shared.PicassoLoadBubbleIconsTarget
import io.moj.mobile.android.motion.ui.shared.PicassoLoadTarget
import io.moj.mobile.android.motion.util.extension.loadFrom
import io.moj.mobile.module.utility.android.common.TimeUtils
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

import org.koin.android.ext.android.getKoin

class GeofenceNotificationDetailFragment : BaseAssetNotificationDetailFragment() {
  private lateinit var root: View
  private lateinit var picasso: Picasso
  private lateinit var mapPresenter: GeofenceNotificationMapPresenter

  /**
   * Receives the loaded icons keyed by status. Only the ONLINE entry is used, so a missing entry
   * passes null to setBitmap.
   */
  private val imageLoaderCallback = object : PicassoLoadTarget.Callback {
    override fun context(): Context? = context
    override fun onBitmapsLoaded(asset: Asset, bitmapMap: HashMap<AssetStatus, Bitmap?>) {
      mapPresenter.setBitmap(bitmapMap[AssetStatus.ONLINE])
    }
  }

  /**
   * Kept in a field so the target stays referenced while its loads may still complete. Each
   * onAssetLoaded call replaces it.
   */
  private var imageTarget: PicassoLoadBubbleIconsTarget<*>? = null

  companion object {
    private const val ARG_TITLE = "ARG_TITLE"
    private const val ARG_ASSET_LATLNG = "ARG_ASSET_LATLNG"
    private const val ARG_GEOFENCE_LATLNG = "ARG_GEOFENCE_LATLNG"
    private const val ARG_GEOFENCE_RADIUS = "ARG_GEOFENCE_RADIUS"
    private const val ARG_GEOFENCE_POLYLINE = "ARG_GEOFENCE_POLYLINE"
    private const val ARG_NOTIFICATION_TITLE = "ARG_NOTIFICATION_TITLE"
    private const val ARG_ADDRESS = "ARG_ADDRESS"
    private const val ARG_TIMESTAMP = "ARG_TIMESTAMP"

    fun newInstance(
      assetId: String,
      screenTitle: String,
      assetName: String,
      assetLatLng: LatLng,
      geofenceLatLng: LatLng,
      geofenceRadius: Double,
      geofencePolyline: String?,
      timestamp: Long,
      notificationTitle: String,
      notificationAddress: String
    ): GeofenceNotificationDetailFragment =
      GeofenceNotificationDetailFragment().apply {
        arguments = newArguments(
          assetId, screenTitle, assetName, assetLatLng, geofenceLatLng, geofenceRadius, geofencePolyline, timestamp, notificationTitle, notificationAddress
        )
      }

    /**
     * Starts from the base bundle of id, titles and timestamp, then adds the values onCreateView
     * reads back. The geofence center and the address may be null here, though newInstance always
     * passes a center.
     */
    fun newArguments(
      assetId: String,
      screenTitle: String,
      assetName: String,
      assetLatLng: LatLng,
      geofenceLatLng: LatLng?,
      geofenceRadius: Double,
      geofencePolyline: String?,
      timestamp: Long,
      notificationTitle: String,
      notificationAddress: String?
    ): Bundle =
      newArgument(assetId, screenTitle, assetName, timestamp).apply {
        // ARG_TITLE holds the asset name, not screenTitle.
        putString(ARG_TITLE, assetName)
        putParcelable(ARG_ASSET_LATLNG, assetLatLng)
        putParcelable(ARG_GEOFENCE_LATLNG, geofenceLatLng)
        putDouble(ARG_GEOFENCE_RADIUS, geofenceRadius)
        putString(ARG_GEOFENCE_POLYLINE, geofencePolyline)
        putString(ARG_NOTIFICATION_TITLE, notificationTitle)
        putString(ARG_ADDRESS, notificationAddress)
      }

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // picasso is set only when a context exists, and onAssetLoaded relies on it. The debug corner
    // indicators are switched off.
    context?.let {
      picasso = (it.applicationContext as App)
        .getKoin()
        .get<Picasso>()
        .apply { setIndicatorsEnabled(false) }
    }
  }


  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    root = inflater.inflate(R.layout.fragment_notification_detail_map, container, false)
    // The shared map layout's subtitle and address rows are hidden, so the address argument is
    // never displayed.
    root.findViewById<View>(R.id.txt_subtitle).visibility = View.GONE
    root.findViewById<View>(R.id.address_container).visibility = View.GONE

    val mapView = root.findViewById<View>(R.id.map)

    // mapPresenter is assigned only when both a context and arguments exist. Every lifecycle
    // forward below depends on that assignment having run.
    context?.let { ctx ->
      arguments?.let { args ->
        (root.findViewById<View>(R.id.txt_date) as TextView).text = TimeUtils.getRelativeTimeSpanString(ctx, args.getLong(ARG_ASSET_TIMESTAMP))
        (root.findViewById<View>(R.id.txt_title) as TextView).text = args.getString(ARG_NOTIFICATION_TITLE)

        // A missing parcelable comes back as null, and getDouble yields 0.0 when no radius was
        // stored.
        val assetLatlng = args.getParcelable<LatLng>(ARG_ASSET_LATLNG)
        val geofenceLatLng = args.getParcelable<LatLng>(ARG_GEOFENCE_LATLNG)
        val geofenceRadius = args.getDouble(ARG_GEOFENCE_RADIUS)
        val geofencePolyLine = args.getString(ARG_GEOFENCE_POLYLINE)

        val primaryBackgroundColor = ctx.resolveColorAttr(R.attr.primaryBackgroundColor)

        mapPresenter = GeofenceNotificationMapPresenter(
          childFragmentManager,
          mapView,
          assetLatlng,
          geofenceLatLng,
          geofenceRadius,
          geofencePolyLine,
          R.integer.geofence_border_width,
          primaryBackgroundColor
        )

        // Creation is forwarded here, right after construction, because the fragment's own
        // onCreate has already run by the time the presenter exists.
        mapPresenter.onCreate()
      }
    }

    return root
  }

  /**
   * Each override from here to onDestroyView calls super first and then relays the same event to
   * the presenter.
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
    // A null asset leaves any earlier target and bitmap in place.
    if (asset == null) {
      return
    }
    imageTarget = PicassoLoadBubbleIconsTarget(imageLoaderCallback, asset)

    // Both requests feed the same target, first with the asset's display details and then with the
    // stored vehicle image.
    picasso.loadFrom(asset.displayDetails, imageTarget)
    // The stored vehicle image is requested even when no url is known
    val vehicleImageUrl = VehiclesStorage.getVehicle(asset.id!!)?.vehicleImage?.url
    picasso.loadFrom(vehicleImageUrl, imageTarget)
  }
}
