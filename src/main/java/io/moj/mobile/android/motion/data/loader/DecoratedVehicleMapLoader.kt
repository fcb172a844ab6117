/*
 * Loads all stored vehicles, sorts them with VehicleNameComparator, and decorates them from the
 * "Motion.Vehicles" storage JSON.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import com.google.gson.Gson
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.util.VehicleNameComparator
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getApp
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.android.ext.android.getKoin

/**
 * Both the vehicle URI and the "Motion.Vehicles" storage entry read below are passed.
 */
class DecoratedVehicleMapLoader(context: Context) : AbstractLoader<List<DecoratedVehicle>>(context, arrayOf(ContentUri.forEntity(Vehicle::class.java), ContentUri.forEntityItem(Storage::class.java, "Motion.Vehicles"))) {

    /**
     * The query, sort and decoration all run on the loader's background thread, and the list is
     * rebuilt from scratch on each load.
     */
    override fun loadInBackground(): List<DecoratedVehicle>? {
        val context = context
        val app: App = context.getApp()
        val compartment: ProviderCompartment = app.getKoin().rootScope.get()
        val vehicles: List<Vehicle> = compartment.query(ContentUri.forEntity(Vehicle::class.java), Vehicle::class.java).list()
        // The sort happens before decoration, so the returned list keeps this name order if
        // getDecoratedVehicles preserves input order.
        val sortedVehicles = vehicles.sortedWith(VehicleNameComparator(context))
        val storage = compartment.get(ContentUri(Storage::class.java).id("Motion.Vehicles").toUri(), Storage::class.java)
        // Gson comes from the root Koin scope, so it must be registered there before this loader
        // runs.
        val gson = context.getApp().getKoin().rootScope.get<Gson>()
        return VehicleUtils.getDecoratedVehicles(gson, sortedVehicles, storage)
    }

}
