/*
 * Loads the sound settings of every vehicle as one map keyed by vehicle id. The map is read from
 * the single Storage row with Id Motion.Sound.Vehicles and converted by StorageHelper. It runs the
 * same query as VehicleSoundSettingsLoader but returns the whole map instead of one entry.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context

import io.moj.mobile.android.motion.data.helper.StorageHelper
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.model.VehicleSound
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.util.extension.app
import io.moj.mobile.module.utility.android.io.db.Selection

import org.koin.android.ext.android.get

import nl.qbusict.cupboard.ProviderCompartment

class VehiclesSoundSettingsLoader(context: Context) :
    AbstractLoader<Map<String, VehicleSound>?>(
        context,
        ContentUri.forEntityItem(Storage::class.java, "Motion.Sound.Vehicles")
    ) {

    override fun loadInBackground(): Map<String, VehicleSound>? {
        val app = context.app
        val storage =
            app.get<ProviderCompartment>()
                .query(
                    ContentUri.forEntity(Storage::class.java),
                    Storage::class.java
                )
                .withSelection(Selection.equals("Id"), "Motion.Sound.Vehicles")
                .get()

        // When the helper returns no map, null is passed through unchanged, so callers must handle
        // a missing result.
        return StorageHelper.getVehicleSoundMap(app, storage)
    }
}
