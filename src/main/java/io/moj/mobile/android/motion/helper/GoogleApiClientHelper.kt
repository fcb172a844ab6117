/*
 * At construction, decides once whether location can be read (location enabled plus a location
 * permission), builds a location-services API client that reports its connection events back to
 * this object, and creates a Places client when an API key is found. Callers must call connect()
 * before location reads return anything. Until then, or when location was unavailable at
 * construction, the reads return null. A suspended connection is reconnected automatically.
 */
package io.moj.mobile.android.motion.helper

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Bundle

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient

import io.moj.java.sdk.logging.Log
import io.moj.mobile.module.utility.android.os.DeviceUtils
import io.moj.mobile.module.utility.android.os.PackageUtils
import io.moj.mobile.module.utility.android.os.PermissionUtils

/**
 * Helper for accessing [GoogleApiClient].
 */
class GoogleApiClientHelper(val context: Context) : ResultCallback<Status>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private var googleApiClient: GoogleApiClient? = null
    private var placesClient: PlacesClient? = null

    /**
     * Fixed at construction, so permissions granted or location settings changed later are not
     * seen by this instance.
     */
    private val enabled: Boolean

    init {
        // Needs device location on plus either permission; for example, location on with only
        // coarse permission granted gives true.
        enabled = DeviceUtils.isLocationEnabled(context) && (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build()
        }
        if (placesClient == null) {
            // Without a key, Places is never initialized and getPlacesClient() keeps returning
            // null.
            val apiKey = PackageUtils.getApiKey(context)
            if (apiKey != null) {
                Places.initialize(context, apiKey)
                placesClient = Places.createClient(context)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun getLastUserLatLng() : LatLng? {
        val lastUserLocation = getLastUserLocation()
        // Returns null whenever getLastUserLocation() does.
        return if (lastUserLocation != null) LatLng(lastUserLocation.latitude, lastUserLocation.longitude) else null
    }

    @SuppressLint("MissingPermission")
    fun getLastUserLocation() : Location? {
        // Null until the client reports connected, which only happens after connect().
        if (!googleApiClient!!.isConnected) return null
        // Returns the fused provider's cached fix, which can itself be null when none is
        // available.
        return if (enabled) LocationServices.FusedLocationApi.getLastLocation(googleApiClient) else null
    }

    /** [getLastUserLocation] for the callers that read it as a property. */
    val lastUserLocation: Location?
        @JvmName("lastUserLocationValue") get() = getLastUserLocation()

    /** [getLastUserLatLng] for the callers that read it as a property. */
    val lastUserLatLng: LatLng?
        @JvmName("lastUserLatLngValue") get() = getLastUserLatLng()

    fun getPlacesClient(): PlacesClient? {
        return placesClient
    }

    override fun onConnected(connectionHint: Bundle?) {
        Log.i(TAG, "onConnected($connectionHint)")
    }

    override fun onConnectionSuspended(cause: Int) {
        Log.i(TAG, "onConnectionSuspended($cause)")
        // Reconnects so that later location reads can succeed again after the suspension.
        googleApiClient!!.connect()
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        Log.w(TAG, "onConnectionFailed($result)")
    }

    override fun onResult(status: Status) {
        Log.v(TAG, "onResult($status)")
    }

    fun connect() {
        // Skips when a connection exists or is in progress, so repeated calls don't start a second
        // attempt.
        if (googleApiClient!!.isConnected || googleApiClient!!.isConnecting) {
            Log.i(TAG, "connect() skipped")
            return
        }
        googleApiClient!!.connect()
    }

    companion object {

        private val TAG = GoogleApiClientHelper::class.java.simpleName

    }
}
