/*
 * Reconciles stored vehicles with a freshly fetched vehicle list and fills in missing addresses
 * before passing the list on. onTransform passes the response through untouched. onBackground
 * deletes stored vehicles that are absent from the new list, collects DTCs for each incoming
 * vehicle, and gives offline vehicles that lack a formatted address either a stored address or a
 * reverse geocoded one. The incoming Vehicle objects are changed in place, and the same response
 * is returned.
 */
package io.moj.mobile.android.motion.data.callback

import android.content.Context

import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.model.values.Address
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.collectDTCs
import io.moj.mobile.module.utility.android.location.AndroidGeocoder
import io.moj.mobile.module.utility.android.validation.SanityUtils

import java.io.IOException
import java.util.Locale

import nl.qbusict.cupboard.ProviderCompartment

import org.koin.android.ext.android.getKoin

class GetVehiclesDataPersistingCallback(val context: Context?, app: App, callback: LoggingCallback<ListResponse<Vehicle>>) :
    DataCallback<ListResponse<Vehicle>, ListResponse<Vehicle>>(app, callback, true) {

    override fun onTransform(data: ListResponse<Vehicle>): ListResponse<Vehicle> {
        return data
    }

    override fun onBackground(data: ListResponse<Vehicle>): ListResponse<Vehicle> {
        // With a null context the whole pass is skipped (no deletes, no DTC collection, no
        // geocoding), yet data is still returned.
        context?.run {
            val updatedVehicles = data.data

            app.getKoin().rootScope.get<ProviderCompartment>().let { cupboard ->
                val dbVehicles = cupboard.query(
                    ContentUri.forEntity(Vehicle::class.java),
                    Vehicle::class.java
                ).list()

                // Delete any (app) Vehicle that is not in the updated data import
                dbVehicles.filterNot { updatedVehicles.any { updatedVehicle -> updatedVehicle.id == it.id } }.forEach {
                    // Stale vehicles are matched by id only; for example, stored ids A and B with
                    // incoming B and C delete only A, and incoming vehicles are not inserted here.
                    cupboard.delete(
                        ContentUri.forEntityItem(
                            Vehicle::class.java, it.id
                        ), it
                    )
                }

                updatedVehicles.forEach { vehicle ->

                    vehicle.collectDTCs(this)

                    val vehicleState = VehicleState.fromVehicle(this, vehicle)

                    // If the Vehicle is OFFLINE, try to reverse geocode it only if it doesn't have an address
                    if ((vehicleState == VehicleState.OFFLINE) && (vehicle.location?.address?.formattedAddress.isNullOrEmpty()) && !SanityUtils.isNull(vehicle.location)) {
                        // A stored copy counts only when its id matches and its location timestamp
                        // equals the incoming one, so a vehicle with a newer location is geocoded
                        // again rather than given its old address.
                        val dbVehicleAddress = dbVehicles.find {
                            (it.id == vehicle.id) && !SanityUtils.isNull(it.location) && (vehicle.location?.timestamp == it.location?.timestamp)
                        }?.location?.address?.formattedAddress

                        // If we do not already have the address and one doesn't exist for this Vehicle, then reverse geocode it; otherwise, use the saved address
                        if (dbVehicleAddress.isNullOrEmpty()) {
                            val geocoder = AndroidGeocoder(this, Locale.getDefault())
                            try {
                                // Set the address for the vehicle location from the geocoder
                                geocoder.getFromLocation(vehicle.location!!.lat!!.toDouble(), vehicle.location!!.lng!!.toDouble(), 1)?.let {
                                    // Only the first result of a lookup capped at one is formatted
                                    // into a new Address; a null or empty result leaves the
                                    // location's address as it was.
                                    if (it.isNotEmpty()) {
                                        vehicle.location!!.address = Address().apply {
                                            formattedAddress = LocationUtils.getFormattedAddress(it.first())
                                        }
                                    }
                                }
                            } catch (ioException: IOException) {
                                // Geocoding failures are logged and swallowed, so one vehicle
                                // without an address does not stop the loop over the rest.
                                Log.e(TAG, "IOException from reverse geocoding Vehicle location", ioException)
                            } catch (illegalArgumentException: IllegalArgumentException) {
                                // Thrown when the longitude and latitude values are invalid
                                Log.e(TAG, "IllegalArgumentException from reverse geocoding Vehicle location", illegalArgumentException)
                            }
                        }
                        else {
                            // Set the address for the vehicle location from the DB
                            vehicle.location!!.address = Address().apply {
                                formattedAddress = dbVehicleAddress
                            }
                        }
                    }
                }
            }
        }
        // The same response object is returned, now carrying any addresses set on its vehicles
        // above.
        return data
    }

    companion object {
        private val TAG = GetVehiclesDataPersistingCallback::class.java.simpleName
    }
}
