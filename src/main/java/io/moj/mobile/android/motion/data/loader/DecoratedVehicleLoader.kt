/*
 * Loads one vehicle by id and wraps it as a DecoratedVehicle with the colour, icon and map
 * visibility kept in the "Motion.Vehicles" storage JSON. When asked, it also checks the vehicle's
 * Mojio link first. A failed vehicle query returns null instead of throwing.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import com.google.gson.Gson
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.util.extension.getApp
import io.moj.mobile.module.utility.android.io.db.Selection
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.android.ext.android.getKoin

/**
 * mapWithMojio turns on the check that the vehicle's mojioId points to a Mojio that links back to
 * this vehicle.
 */
class DecoratedVehicleLoader(context: Context, private val vehicleId: String?, private val mapWithMojio: Boolean = false) : AbstractLoader<DecoratedVehicle>(context, arrayOf(
        ContentUri.forEntity(Vehicle::class.java),
        ContentUri.forEntityItem(Storage::class.java, "Motion.Vehicles")
)) {

    companion object {
        private val TAG = DecoratedVehicleLoader::class.java.simpleName
    }

    override fun loadInBackground(): DecoratedVehicle? {
        val app: App = context.getApp()
        val compartment: ProviderCompartment = app.getKoin().rootScope.get()

        var vehicle: Vehicle? = try {
            compartment.query(ContentUri.forEntity(Vehicle::class.java), Vehicle::class.java)
                    .withSelection(Selection.equals("Id"), vehicleId ?: "")
                    .get()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Could not load vehicle", e)
            return null
        } catch (e: NullPointerException) {
            Log.e(TAG, "Could not load vehicle", e)
            return null
        }
        if(mapWithMojio && vehicle != null){
            if(vehicle.mojioId != null && !vehicle.mojioId.isEmpty()){
                var mojio = try {
                    compartment.query(ContentUri.forEntity(io.moj.java.sdk.model.Mojio::class.java), io.moj.java.sdk.model.Mojio::class.java)
                            .withSelection(Selection.equals("Id"), vehicle.mojioId)
                            .get()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "Could not load vehicle", e)
                    null
                } catch (e: NullPointerException) {
                    Log.e(TAG, "Could not load vehicle", e)
                    null
                }
                // The link is dropped when the Mojio is missing, its query failed, or it names
                // another vehicle. This changes only the loaded Vehicle object, not the stored
                // row.
                if(mojio == null || mojio.vehicleId != vehicleId){
                    vehicle.mojioId = null
                }
            }
        }

        val storage = compartment.get(ContentUri(Storage::class.java).id("Motion.Vehicles").toUri(), Storage::class.java)
        // With no storage entry or no value, store is null and every decoration below falls back
        // to its default.
        val store = storage?.value?.let { context.getApp().getKoin().rootScope.get<Gson>().fromJson(it, VehiclesStorage::class.java) }
        val stored = store?.getVehicle(vehicleId)
        val decoration = DecoratedVehicle.Decoration(AssetColor.fromString(stored?.color), DecoratedVehicle.Model.fromString(stored?.icon))
        // A vehicle with no stored settings is shown on the map by default.
        val showOnMap = stored?.showOnMap ?: true

        // The storage is read even when no vehicle was found; the result is null in that case.
        return vehicle?.let { DecoratedVehicle(it, decoration, showOnMap) }
    }

}
