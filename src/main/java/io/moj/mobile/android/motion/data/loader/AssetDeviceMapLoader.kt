/*
 * Builds an AssetDeviceMap in the background from two provider queries: every stored vehicle,
 * decorated with the JSON in the "Motion.Vehicles" storage entry, and every Mojio. The vehicle,
 * Mojio and storage URIs handed to AbstractLoader are the same three sources this query reads.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import com.google.gson.Gson
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.util.VehicleUtils
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.android.ext.android.getKoin

class AssetDeviceMapLoader(context: Context) : AbstractLoader<AssetDeviceMap>(context, arrayOf(
        ContentUri.forEntity(Vehicle::class.java),
        ContentUri.forEntity(Mojio::class.java),
        ContentUri.forEntityItem(Storage::class.java, "Motion.Vehicles")
)) {

    override fun loadInBackground(): AssetDeviceMap {
        val context = context
        val app: App = context.applicationContext as App
        // The provider compartment and Gson come from the root Koin scope, so both must be
        // registered there before this loader runs.
        val compartment: ProviderCompartment = app.getKoin().rootScope.get()
        val vehicles: List<Vehicle> = compartment.query(ContentUri.forEntity(Vehicle::class.java), Vehicle::class.java).list()
        val storage = compartment.get(ContentUri(Storage::class.java).id("Motion.Vehicles").toUri(), Storage::class.java)
        val gson = getApp(context).getKoin().rootScope.get<Gson>()
        // Decoration happens before the Mojio query, so the two lists are read at different
        // moments and are not one consistent snapshot.
        val decoratedVehicles = VehicleUtils.getDecoratedVehicles(gson, vehicles, storage)
        val mojios = compartment.query(ContentUri.forEntity(Mojio::class.java), Mojio::class.java).list()
        // The two lists are not joined here; any pairing of vehicles to devices is left to
        // AssetDeviceMap or its users.
        return AssetDeviceMap(decoratedVehicles, mojios)
    }

    private fun getApp(context: Context): App = context.applicationContext as App

}
