/*
 * Lists tow destinations in a RecyclerView. Each row shows the destination's title-cased name and
 * address, its distance from a supplied origin in the user's distance unit, and a non-interactive
 * map centred on the destination with a mechanic marker. loadList sets the list and origin and
 * rebinds every row. onBindViewHolder binds the text, then tries to draw the map, and onMapReady
 * draws it again once the map arrives, so whichever runs last shows the location. The marker
 * bitmap is built once in the adapter's init block and shared by all rows, and taps go to
 * OnItemSelectedListener with the row's destination.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.tow

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions

import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.allstate.AllstateTowDestination
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.shared.toMojioFeature
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.extension.getApp
import io.moj.mobile.android.motion.util.extension.setFeature
import io.moj.mobile.module.utility.android.common.StringUtils
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

import java.util.Locale

import org.koin.android.ext.android.getKoin

class TowMechanicsListAdapter(context: Context, private val listener: OnItemSelectedListener) :
    RecyclerView.Adapter<TowMechanicsListAdapter.ViewHolder>() {

    companion object {
        /**
         * Zoom level given to newLatLngZoom when a row's map is centred on its destination.
         */
        private const val MAP_CAMERA_ZOOM_DEFAULT = 12f
    }

    /**
     * Built once in the init block and shared by every row; setMapLocation asserts it with !!, so
     * it must be non-null whenever a destination with a location is drawn.
     */
    private val mechanicPointMarker: Bitmap?
    private var list: List<AllstateTowDestination> = ArrayList()
    /**
     * Point that distances are measured from; it stays null until loadList runs, and while it is
     * null bind leaves the distance text as it was.
     */
    private var origin: LatLng? = null

    private var vehicleLatLng: LatLng? = null
    private var vehicleBitmap: Bitmap? = null

    /**
     * Stores the vehicle marker bitmap and position, then calls notifyDataSetChanged so every
     * visible row is rebound.
     */
    fun addVehicleMarkerData(bitmap: Bitmap?, latLng: LatLng?) {
        this.vehicleBitmap = bitmap
        this.vehicleLatLng = latLng
        notifyDataSetChanged()
    }

    /**
     * Holds one row's views and its map. Each holder requests its GoogleMap once, at construction,
     * and reuses it for every destination later bound to it.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, OnMapReadyCallback {
        private val context: Context =
            itemView.context

        private val name: TextView = itemView.findViewById(R.id.txt_title)
        private val address: TextView = itemView.findViewById(R.id.txt_address)
        private val distanceView: TextView = itemView.findViewById(R.id.txt_distance)
        private val mapView: MapView = itemView.findViewById(R.id.map_container)
        private var map: GoogleMap? = null
        private var towDestination: AllstateTowDestination? = null
        private var clickListener: OnItemSelectedListener? = null

        init {
            // A MapView needs onCreate forwarded before it is used; null means it starts with no
            // saved state.
            mapView.onCreate(null)
            mapView.getMapAsync(this)
            mapView.isClickable = false
        }

        /**
         * May run before or after the first bind. It turns off all gestures, zoom controls and the
         * toolbar, applies the raw style resource and keeps the map. It then calls setMapLocation
         * so a destination bound while the map was loading gets drawn.
         */
        override fun onMapReady(googleMap: GoogleMap) {
            val context = itemView.context.applicationContext
            MapsInitializer.initialize(context)
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            val uiSettings = googleMap.uiSettings
            uiSettings.isAllGesturesEnabled = false
            uiSettings.isZoomControlsEnabled = false
            uiSettings.isMapToolbarEnabled = false
            map = googleMap
            map?.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    itemView.context, R.raw.google_map_style
                )
            )
            setMapLocation()
        }

        /**
         * Returns until onMapReady has stored the map. Otherwise it clears the map so a recycled
         * row drops the previous destination's marker, then adds the mechanic marker and moves the
         * camera there. If the location is null, the map stays empty and the camera stays where it
         * was.
         */
        fun setMapLocation() {
            if (map == null) {
                return
            }
            map?.clear()
            // The bound destination is kept in the map view's tag
            val towDestination = mapView.tag as AllstateTowDestination
            val mechanicLocation = towDestination.location
            if (mechanicLocation != null) {
                map?.setFeature(mechanicLocation.latLng.toMojioFeature(), mechanicPointMarker!!)
                map?.moveCamera(CameraUpdateFactory.newLatLngZoom(mechanicLocation.latLng, MAP_CAMERA_ZOOM_DEFAULT))
            }
        }

        /**
         * Reports the destination from the latest bind; a tap before any bind does nothing.
         */
        override fun onClick(v: View?) {
            if (this.towDestination != null) {
                clickListener?.onItemSelected(this.towDestination as AllstateTowDestination)
            }
        }

        /**
         * Runs on every recycle and resets the listener, destination, click handler, map tag and
         * text. The UnitConversionManager is looked up from the root Koin scope each time.
         */
        fun bind(listener: OnItemSelectedListener?, towDestination: AllstateTowDestination) {
            this.clickListener = listener
            this.towDestination = towDestination
            itemView.setOnClickListener(this)
            // The configuration locale formats the number, so the decimal separator follows the
            // device setting.
            val locale: Locale = context.resources.configuration.locale
            mapView.tag = towDestination
            name.text = StringUtils.toTitleCase(towDestination.name)
            address.text = StringUtils.toTitleCase(towDestination.address)
            val unitConversionManager: UnitConversionManager =
                context.getApp().getKoin().rootScope.get()
            val units = context.getString(ContentUtils.getLabel(unitConversionManager.distanceUnit))
            // The distance text is set only once loadList has supplied an origin and the
            // destination has a location.
            if (origin != null && towDestination.location != null) {
                // A kilometer distance unit converts to kilometers; any other value converts to
                // miles. The units label comes from the same UnitConversionManager.
                if (unitConversionManager.distanceUnit == DistanceUnit.KILOMETERS) {
                    // The distance is rounded to a whole number and treated as metres. For
                    // example, 2345.6 rounds to 2346, converts to 2.346 km and is shown as "2.35".
                    val distance = Math.rint(
                        LocationUtils.distanceBetween(
                            towDestination.location!!.latLng,
                            this@TowMechanicsListAdapter.origin!!
                        )
                    )
                    val convertedDistance = DistanceUnit.METERS.convertTo(DistanceUnit.KILOMETERS)
                        .convert(distance.toFloat()).toDouble()
                    val distanceText = String.format(locale, "%.2f", convertedDistance)
                    // The format resource receives the formatted number first and the units label
                    // second.
                    distanceView.text = this.context.getString(
                        R.string.car_status_info_odometer_value_format,
                        distanceText,
                        units
                    )
                } else {
                    // Same rounding, converted to miles; for example, 1609 m converts to about
                    // 0.9998 and is shown as "1.00".
                    val distance = Math.rint(
                        LocationUtils.distanceBetween(
                            towDestination.location!!.latLng,
                            this@TowMechanicsListAdapter.origin!!
                        )
                    )
                    val convertedDistance = DistanceUnit.METERS.convertTo(DistanceUnit.MILES)
                        .convert(distance.toFloat()).toDouble()
                    val distanceText = String.format(locale, "%.2f", convertedDistance)
                    distanceView.text = this.context.getString(
                        R.string.car_status_info_odometer_value_format,
                        distanceText,
                        units
                    )
                }
            }
        }
    }

    init {
        // Passes the ic_mechanic drawable and the theme's accentOneColor to
        // buildMechanicBubbleMarker, which produces the shared marker bitmap.
        val accentOne = context.resolveColorAttr(R.attr.accentOneColor)
        val mechanicSelectedDrawable =
            context.getDrawable(R.drawable.ic_mechanic)
        this.mechanicPointMarker =
            MapMarkerUtils.buildMechanicBubbleMarker(context, mechanicSelectedDrawable, accentOne)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.item_vendor_info, parent, false)
        return ViewHolder(v)
    }

    /**
     * bind must run first because setMapLocation reads the tag that bind sets; if the map is not
     * ready, this call returns and onMapReady draws it later.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(listener, list[position])
        holder.setMapLocation()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Replaces the list and origin together and rebinds all rows; the list is stored by reference.
     */
    fun loadList(list: List<AllstateTowDestination>, origin: LatLng) {
        this.list = list
        this.origin = origin
        notifyDataSetChanged()
    }


    /**
     * Receives the destination of the row that was tapped.
     */
    interface OnItemSelectedListener {
        fun onItemSelected(allstateTowDestination: AllstateTowDestination)
    }
}
